/*
 * Collects and renders the documentation for one function. The constructor captures each
 * parameter's type, optional and rest flags, initializer text, and the return type. Callers later
 * fill in descriptions, and mergeSignatureWith borrows missing descriptions from an overridden
 * method. appendDefinitionDoc renders the signature as HTML inside a pre block, deriving a
 * qualified name from an assignment target when there is one. appendBodyDoc then appends the
 * parameters, returns, throws and fires sections. The parameter map keeps declaration order, and
 * both the signature layout and the positional merge depend on it.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.codeInsight.CodeInsightBundle;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JSDocBuilderMethodInfo extends JSDocBuilderSymbolInfo {

  @NotNull private final JSFunctionItem myFunctionItem;

  /**
   * A LinkedHashMap keeps parameters in declaration order, which the index-based fallback in
   * mergeSignatureWith relies on.
   */
  final Map<JSParameterItem, JSDocBuilderParameterInfo> parameterInfoMap = new LinkedHashMap<JSParameterItem, JSDocBuilderParameterInfo>();
  final JSDocBuilderSimpleInfo returnInfo = new JSDocBuilderSimpleInfo();
  /**
   * As a LinkedHashSet, this drops entries that are equal under equals while keeping the order
   * they were added in.
   */
  final Set<JSDocBuilderSimpleInfo> throwsInfos = new LinkedHashSet<JSDocBuilderSimpleInfo>();
  final List<JSDocBuilderSimpleInfo> firesInfos = new SmartList<JSDocBuilderSimpleInfo>();
  String methodType;
  int parameterCount = 0;

  JSDocBuilderMethodInfo(@NotNull final JSFunctionItem functionItem, final PsiElement element, final PsiElement _contextElement) {
    super(element, _contextElement, false);
    myFunctionItem = functionItem;

    // For a class member, the inherited namespace becomes the class's qualified name, which is
    // later prefixed to the function name in the definition.
    JSClass containingClass = JSUtils.getMemberContainingClass(functionItem);
    if (containingClass != null) {
      namespace = containingClass.getQualifiedName();
    }

    for (JSParameterItem parameter : functionItem.getParameters()) {
      JSDocBuilderParameterInfo paramInfo = new JSDocBuilderParameterInfo(functionItem);
      parameterInfoMap.put(parameter, paramInfo);

      // The declared type wins; the inferred type is used only when no declared type exists.
      paramInfo.type = ObjectUtils.coalesce(parameter.getSimpleType(), parameter.getInferredType());
      paramInfo.optional = parameter.isOptional();
      paramInfo.rest = parameter.getTypeDecorator().isRest();

      final JSExpression initializer = parameter instanceof JSInitializerOwner ? ((JSInitializerOwner)parameter).getInitializer() : null;
      // The initializer's source text is kept verbatim, so for a parameter written x = 5 the
      // stored value is "5".
      paramInfo.initialValue = initializer != null ? initializer.getText() : null;
    }

    returnInfo.type = JSFunctionImpl.getReturnTypeInContext(functionItem, null);
  }

  /**
   * Fills in only the descriptions this method lacks. A parameter first looks for the same
   * parameter item in the super map and otherwise takes the super parameter at the same position.
   * Example: with own parameters (a, b) and super parameters (x, y), an undescribed b that is not
   * a key there takes y's description. index advances for every entry, including described ones,
   * so positions stay aligned.
   */
  void mergeSignatureWith(@NotNull JSDocBuilderMethodInfo superMethodInfo) {
    int index = 0;
    final JSDocBuilderParameterInfo[] parameterInfosArray = superMethodInfo.parameterInfoMap.values().toArray(new JSDocBuilderParameterInfo[0]);
    for (Map.Entry<JSParameterItem, JSDocBuilderParameterInfo> entry : parameterInfoMap.entrySet()) {
      if (!entry.getValue().hasDescription()) {
        JSDocBuilderParameterInfo parameterInfo = superMethodInfo.parameterInfoMap.get(entry.getKey());
        if (parameterInfo != null) {
          entry.getValue().mergeRawDescriptionAndPlaceHolders(parameterInfo);
        }
        else if (index < parameterInfosArray.length) {
          // fall back to the super method's parameter at the same position
          entry.getValue().mergeRawDescriptionAndPlaceHolders(parameterInfosArray[index]);
        }
      }
      index++;
    }

    // The return description is inherited the same way, only when this method has none.
    if (!returnInfo.hasDescription()) {
      returnInfo.mergeRawDescriptionAndPlaceHolders(superMethodInfo.returnInfo);
    }
  }

  @Nullable
  JSDocBuilderParameterInfo getInfoForParameterName(@Nullable String name, @NotNull JSFunctionItem function) {
    JSParameterItem actualParameter = null;
    // The loop does not break, so when several parameter variables share the name, the last one
    // wins.
    for (JSParameterItem item : function.getParameterVariables()) {
      if (StringUtil.equals(name, item.getName())) {
        actualParameter = item;
      }
    }

    // When no variable matched, the lookup uses null, and the scan of documented names below
    // decides the result.
    JSDocBuilderParameterInfo parameterInfo = parameterInfoMap.get(actualParameter);
    if (parameterInfo != null) {
      return parameterInfo;
    }

    for (JSDocBuilderParameterInfo info : parameterInfoMap.values()) {
      if (StringUtil.equals(name, info.docName)) {
        return info;
      }
    }
    return null;
  }

  @Override
  protected void appendDefinitionDoc(@NotNull StringBuilder builder) {
    String functionName = JSPsiImplUtils.findFunctionName(myFunctionItem);
    final PsiElement parent = myFunctionItem.getParent();
    // For a function assigned as a ns.obj.foo = function target, the name is rebuilt from the left
    // operand. The qualifier is resolved through evaluateNamespaceLocally, falling back to its
    // source text, and the unqualified name is then appended, giving ns.obj.foo. Other target
    // shapes use the whole target text.
    if (parent instanceof JSAssignmentExpression) {
      final String unqualifiedFunctionName = functionName;
      final JSExpression definition = ((JSAssignmentExpression)parent).getLOperand();

      if (definition instanceof JSDefinitionExpression) {
        final JSExpression expression = ((JSDefinitionExpression)definition).getExpression();

        if (expression != null) {
          functionName = null;
          if (expression instanceof JSReferenceExpression) {
            final JSExpression qualifierExpression = ((JSReferenceExpression)expression).getQualifier();
            if (qualifierExpression instanceof JSReferenceExpression) {
              JSNamespace ns = JSSymbolUtil.evaluateNamespaceLocally(((JSReferenceExpression)qualifierExpression));
              functionName = (ns != null && ns.getQualifiedName() != null
                              ? ns.getQualifiedName().getQualifiedName()
                              : qualifierExpression.getText()) + "." + unqualifiedFunctionName;
            }
          }
          if (functionName == null) {
            functionName = expression.getText();
          }

          // This avoids printing the namespace twice. Example: with namespace A and computed name
          // A.foo, namespace is cleared, so the definition shows A.foo rather than A.A.foo.
          if (namespace != null && functionName.equals(namespace + "." + unqualifiedFunctionName)) {
            namespace = null;
          }
        }
      }
    }
    if (functionName == null) functionName = JSFormatUtil.ANONYMOUS_ELEMENT_PRESENTATION;

    builder.append("<div class='definition'><pre>");
    // Offset just after the pre tag, used to measure the column at which the parameter list
    // starts, including any modifier line.
    int functionStart = builder.length();

    StringBuilder options = new StringBuilder();
    addVisibilityAndAccess(this, options);
    if (options.length() > 0) {
      // Visibility and access modifiers go on their own line above the signature.
      builder.append(options).append("<br>");
    }

    String qName = !StringUtil.isEmpty(namespace) ? (namespace + "." + functionName) : functionName;
    builder.append(getFunctionDefinitionWithHightlighting(qName, functionStart, builder.length()));
    builder.append("</pre></div>");
  }

  @NotNull
  private CharSequence getFunctionDefinitionWithHightlighting(String qName, int functionStart, int currentLength) {
    StringBuilder currentBuilder = new StringBuilder();
    currentBuilder.append("(");

    // paramsStart is the column where parameters begin. Example: with no modifiers and qName foo,
    // it is 3 + 1 = 4, so continuation lines indent 4 spaces to sit under the first parameter. At
    // 10 or more, the indent becomes 4 and the first parameter also moves to a new line.
    int resultLength = currentBuilder.length() + qName.length() + currentLength;
    int paramsStart = resultLength - functionStart;
    int alignment = paramsStart >= 10 ? 4 : paramsStart;

    List<JSHtmlHighlightingUtil.TextPlaceholder> placeholders = new ArrayList<JSHtmlHighlightingUtil.TextPlaceholder>();
    int lastLineStart = qName.length();
    for (Map.Entry<JSParameterItem, JSDocBuilderParameterInfo> parameterInfo : parameterInfoMap.entrySet()) {
      // The builder holds only "(" before the first parameter is appended.
      boolean firstArg = currentBuilder.length() == 1;
      if (!firstArg) {
        lastLineStart = currentBuilder.length();
        currentBuilder.append(",\n");
        StringUtil.repeatSymbol(currentBuilder, ' ', alignment);
      }
      else if (paramsStart >= 10) {
        lastLineStart = currentBuilder.length();
        currentBuilder.append("\n");
        StringUtil.repeatSymbol(currentBuilder, ' ', alignment);
      }

      JSParameterItem key = parameterInfo.getKey();
      final String name = StringUtil.notNullize(key.getName());
      // Each parameter appends its own text and returns placeholders for the type text that is
      // highlighted later.
      placeholders.addAll(parameterInfo.getValue().appendParameterInfoInSignature(name, currentBuilder, true));
    }
    currentBuilder.append(")");

    if (returnInfo.hasType()) {
      currentBuilder.append(": ");
      // If the text since the last parameter break exceeds 80 characters, the return type wraps
      // onto a new line indented by 2 spaces.
      if (currentBuilder.length() - lastLineStart > 80) {
        currentBuilder.append("\n");
        StringUtil.repeatSymbol(currentBuilder, ' ', 2);
      }
      final JSHtmlHighlightingUtil.TextPlaceholder placeholder = JSHtmlHighlightingUtil.getTypeTextPlaceholder(returnInfo.type, returnInfo.hasFiredEvents, "$$Type$$");
      ContainerUtil.addIfNotNull(placeholders, placeholder);
      currentBuilder.append(placeholder.getHolderText());
    }

    // The placeholders collected above are resolved into highlighted HTML together with the
    // function name.
    return JSHtmlHighlightingUtil.getFunctionHtmlHighlighting(myFunctionItem, qName, currentBuilder, placeholders);
  }

  @Override
  protected void appendBodyDoc(@NotNull StringBuilder result) {
    appendParameters(result);
    appendReturns(result);
    // Sections are appended in a fixed order: parameters, returns, throws, fires.
    appendNamedSectionAndElements(throwsInfos, CodeInsightBundle.message("javadoc.throws"), result);
    appendNamedSectionAndElements(firesInfos, JSBundle.message("js.documentation.fires"), result);
  }

  public void appendReturns(@NotNull StringBuilder result) {
    // No returns section is emitted when there is no description, even if a return type is known.
    if (returnInfo.hasDescription()) {
      startNamedSection(CodeInsightBundle.message("javadoc.returns"), result);
      result.append("<td valign='top'>");
      addDescription(returnInfo.getFinalDescription(), result);
      result.append("</td>");
    }
  }

  /**
   * Parameters are written into a separate builder so that the section header is emitted only if
   * at least one parameter ends up with a non-empty description. A default value, when present, is
   * appended to that description first.
   */
  public void appendParameters(@NotNull StringBuilder result) {
    if (parameterInfoMap.size() > 0) {
      boolean hasParamDoc = false;

      final StringBuilder parametersBuilder = new StringBuilder();
      startNamedSection(CodeInsightBundle.message("javadoc.parameters"), parametersBuilder);
      parametersBuilder.append("<td valign='top'>");
      for (Map.Entry<JSParameterItem, JSDocBuilderParameterInfo> parameterInfoEntry : parameterInfoMap.entrySet()) {
        final JSDocBuilderParameterInfo parameterInfo = parameterInfoEntry.getValue();
        String description = parameterInfo.getDescriptionMergedWithConfigOptions();

        if (parameterInfo.defaultValue != null) {
          description += buildCurrentOrDefaultValue(parameterInfo.defaultValue, false, true, null, false);
        }

        if (description.length() > 0) {
          hasParamDoc = true;
          parametersBuilder.append("<p>");
          appendSingleNamedDescriptionSection(parameterInfoEntry.getKey().getName(), description, parametersBuilder);
        }
      }

      if (hasParamDoc) {
        result.append(parametersBuilder);
      }
    }
  }

  /**
   * An empty collection emits nothing. Typed entries are rendered with their type as the entry
   * name, and untyped ones emit their description alone.
   */
  public static void appendNamedSectionAndElements(@NotNull Collection<? extends JSDocBuilderSimpleInfo> infos,
                                                   @NotNull String sectionName, @NotNull StringBuilder builder) {
    if (!infos.isEmpty()) {
      startNamedSection(sectionName, builder);
      builder.append("<td valign='top'>");
      for (JSDocBuilderSimpleInfo subInfo : infos) {
        builder.append("<p>");
        if (subInfo.hasType()) {
          appendSingleNamedDescriptionSection(subInfo.getTypeString(null), subInfo.getFinalDescription(), builder);
        }
        else {
          builder.append(subInfo.getFinalDescription());
        }
      }

      builder.append("</td>");
    }
  }
}
