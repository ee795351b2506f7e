/*
 * Collects the documentation of one JavaScript or TypeScript element from its doc comment, then
 * renders it as HTML. A comment parser feeds it plain lines through onCommentLine and recognised
 * tags through onPatternMatch, and finally calls postProcess. All of these write into one info
 * object: method info when a function can be resolved, symbol info otherwise. Which sub-info
 * receives the next plain text line is held in myInfoForNewLines, together with a count of pending
 * blank lines and any open pre or fenced code block, so the order of callbacks decides where text
 * lands. An @inheritDoc tag makes postProcess parse the doc comments of overridden or super
 * members with nested builders and merge them in. getDoc, getParameterDoc and fillEvaluatedType
 * then read the collected result.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.actions.JSShowTypeInfoAction;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocCommentImpl;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDocumentationBuilder implements JSDocumentationProcessor {
  /**
   * Tags that only add a labelled line; onPatternMatch passes the label with the tag's remaining
   * text to addSimpleTag.
   */
  private static final Map<MetaDocType, String> SIMPLE_TAGS = new EnumMap<>(MetaDocType.class);

  /**
   * Method info when a function was resolved in the constructor, symbol info otherwise;
   * onPatternMatch casts it to method info whenever function is non-null.
   */
  @NotNull private final JSDocBuilderSymbolInfo myTargetInfo;
  @Nullable private final JSFunctionItem function;
  /**
   * Set only when no function was resolved, so at most one of function and namedItem is non-null.
   */
  @Nullable private final JSPsiElementBase namedItem;
  /**
   * Always the element passed in, even when the function expression assigned to a variable is
   * documented in its place.
   */
  @NotNull private final PsiElement myElement;
  private JSDocBuilderParameterInfo currentParameterInfo;
  /**
   * Sub-info that receives the next plain text line; it moves to a parameter, property, option,
   * example, return or throws entry as those tags appear.
   */
  @NotNull private JSDocBuilderSimpleInfo myInfoForNewLines;
  /**
   * Blank lines waiting to be written before the next text line; onCommentLine caps it at two, or
   * at zero while parameter descriptions are still expected.
   */
  private int myNewLinesPendingCount = 0;
  @Nullable private JSPreDocBuilderInfo myPreInfo;
  /**
   * Opening marker ("<pre>" or "```") of the code block that is open across lines, or null when no
   * block is open.
   */
  private String seenPre;
  private boolean seenInheritDoc;
  private final JSDocumentationProvider myProvider;
  private boolean myPropertyMatched;

  static {
    SIMPLE_TAGS.put(MetaDocType.NOTE, "Note:");
    SIMPLE_TAGS.put(MetaDocType.AUTHOR, "Author:");
    SIMPLE_TAGS.put(MetaDocType.FILE_OVERVIEW, "File overview:");
    SIMPLE_TAGS.put(MetaDocType.SINCE, "Since:");
    SIMPLE_TAGS.put(MetaDocType.VERSION, "Version:");
    SIMPLE_TAGS.put(MetaDocType.TODO, "To do:");
  }

  protected JSDocumentationBuilder(@NotNull PsiElement element, PsiElement contextElement, JSDocumentationProvider provider) {
    this(element, contextElement, null, provider);
  }

  /**
   * The comment is needed only when no function can be resolved from the element and it has to
   * supply an implicit function declared by the doc comment itself.
   */
  protected JSDocumentationBuilder(@NotNull PsiElement element, PsiElement contextElement, @Nullable PsiComment comment,
                                   JSDocumentationProvider provider) {
    myElement = element;
    myProvider = provider;
    // A variable initialised with a function expression is documented as that function, so its
    // parameters and return value can be matched; myElement still refers to the variable.
    if (element instanceof JSVariable) {
      final JSExpression initializer = JSPsiImplUtils.getAssignedExpression(element);
      if (initializer instanceof JSFunctionExpression) {
        element = initializer;
      }
    }
    function = findFunction(element, contextElement, comment);
    namedItem = function == null && element instanceof JSPsiElementBase  ? (JSPsiElementBase)element : null;

    myTargetInfo = function != null ?
                   new JSDocBuilderMethodInfo(function, myElement, contextElement) :
                   new JSDocBuilderSymbolInfo(element, contextElement, true);
    myInfoForNewLines = myTargetInfo;
  }

  @Override
  public boolean needsPlainCommentData() {
    return true;
  }

  /**
   * Handles one untagged line, or the text left over from a tag that is re-fed here. Blank lines
   * become pending newlines rather than text, so runs of blank lines collapse into at most two
   * separators.
   */
  @Override
  public boolean onCommentLine(@NotNull String line) {
    String trimmedLine = line.trim();
    boolean noMoreExpectedParams = false;
    boolean waitingForParams = false;

    if (myTargetInfo instanceof JSDocBuilderMethodInfo) {
      JSDocBuilderMethodInfo methodInfo = ((JSDocBuilderMethodInfo)myTargetInfo);

      // All parameters count as documented once the @param position has reached the number of
      // entries in the map and either no parameter is current or the line is blank; for example,
      // with two parameters, a blank line after "@param b" ends parameter mode.
      noMoreExpectedParams = methodInfo.parameterCount == methodInfo.parameterInfoMap.size() && (currentParameterInfo == null ||
                                                                                                trimmedLine.length() == 0);
      waitingForParams = methodInfo.parameterCount > 0;
      if (noMoreExpectedParams) {
        currentParameterInfo = null;
      }
    }

    if (trimmedLine.length() == 0) {
      // Blank lines before any description are dropped, so leading empty comment lines produce no
      // separators.
      if (!myInfoForNewLines.hasDescription()) return true;

      // Between parameter descriptions a blank line must not split one description, so no newline
      // is queued there.
      int maxSubsequentBr = waitingForParams && !noMoreExpectedParams ? 0 : 2;
      if (myNewLinesPendingCount < maxSubsequentBr) {
        myNewLinesPendingCount++;
      }

      // After the last parameter, a blank line sends later text back to the main description with
      // one separator, unless text is currently flowing into the return info; the cast holds
      // because noMoreExpectedParams is set only for method info.
      if (noMoreExpectedParams && ((JSDocBuilderMethodInfo)myTargetInfo).returnInfo != myInfoForNewLines) {
        updateInfoForNewLines(myTargetInfo);
        myNewLinesPendingCount = 1;
      }
      return true;
    }

    appendPreOrInfoLine(line);

    // The next text line gets one separator from this one, except inside parameter descriptions,
    // where continuation lines are joined.
    myNewLinesPendingCount = waitingForParams && !noMoreExpectedParams ? 0 : 1;
    return true;
  }

  @Nullable
  private static JSFunctionItem findFunction(final PsiElement element,
                                             PsiElement contextElement,
                                             PsiComment comment) {
    // Resolves a function from the element first; only if that fails does the doc comment's own
    // implicit element get a chance.
    JSFunctionItem result = TypeScriptSignatureChooser.resolveAnyFunction(element, contextElement);
    if (result == null && comment instanceof JSDocCommentImpl) {
      String name = ((JSDocCommentImpl)comment).getExplicitName();
      // Without an explicit name the implicit element is built from an empty name.
      if (name == null) name = "";
      JSImplicitElement implicitElement = ((JSDocCommentImpl)comment).buildImplicitElement(name);
      if (implicitElement instanceof JSFunctionItem) {
        result = (JSFunctionItem)implicitElement;
      }
    }
    return result;
  }

  /**
   * Splits a line into ordinary text and code-block text, tracking "<pre>" and "```" blocks that
   * span several lines through seenPre.
   */
  private void appendPreOrInfoLine(@NotNull String line) {
    int preStart = line.indexOf("<pre>");
    int prePrefix = "<pre>".length();
    int preSuffix = "</pre>".length();
    // A fence is looked for only when no block is open and the line holds no "<pre>"; an open
    // "<pre>" block therefore never closes on "```".
    if (seenPre == null && preStart < 0) {
      preStart = line.indexOf("```");
      preSuffix = prePrefix = "```".length();
    }
    int preClose;
    // Fenced blocks close on the next "```" after the opening marker, or anywhere in the line when
    // the block was opened earlier; "<pre>" blocks close on the last "</pre>" in the line.
    // Comparing prePrefix to 3 detects a fence found on this line, since "<pre>" has length 5.
    if ("```".equals(seenPre) || prePrefix == "```".length()) {
      preClose = line.indexOf("```", preStart >= 0 ? preStart + "```".length() : 0);
      preSuffix = prePrefix = "```".length();
    } else {
      preClose = line.lastIndexOf("</pre>");
    }
    // A close found before an opening that is not at column zero is ignored, so the block stays
    // open; for example, "</pre> text <pre>code" keeps the pre open after this line.
    if (preStart > 0 && preClose < preStart) preClose = -1;

    boolean needNewLines = true;
    // Text before an opening marker goes to the current description with the pending separators,
    // and those separators are then not repeated inside the code block.
    if (preStart >= 0) {
      seenPre = line.substring(preStart, preStart + prePrefix);
      if (preStart > 0) {
        String infoBeforeLine = JSPreDocBuilderInfo.getTextBeforePre(line, preStart);
        myInfoForNewLines.appendNewLines(myNewLinesPendingCount);
        replaceTagsAndAppendInfoLine(infoBeforeLine);
        needNewLines = false;
      }
      // Code blocks always belong to the main target info, even while text is flowing into a
      // parameter or return entry.
      myPreInfo = myTargetInfo.startPre();
    }

    if (seenPre != null) {
      String preBody = JSPreDocBuilderInfo.getPreBody(line, preStart, prePrefix, preClose);
      // Inside a "<pre>" block, backtick fences are swapped for a marker token so the content is
      // not treated as a fence.
      preBody = "<pre>".equals(seenPre) ? preBody.replace("```", "!!!CODE_FENCE!!!") : preBody;

      if (needNewLines) {
        assert myPreInfo != null;
        myPreInfo.appendNewLines(myNewLinesPendingCount);
      }
      replaceNewLinesAndAppendPreLine(preBody);
      // When the block closes on this line, any trailing text goes back to the description and
      // seenPre is cleared so the next line is plain text again.
      if (preClose >= 0) {
        String afterText = JSPreDocBuilderInfo.getTextAfterPre(line, preClose, preSuffix);
        if (!StringUtil.isEmpty(afterText)) {
          replaceTagsAndAppendInfoLine(afterText);
        }
        seenPre = null;
      }
    }
    else {
      // Outside any code block the whole line is ordinary description text.
      myInfoForNewLines.appendNewLines(myNewLinesPendingCount);
      replaceTagsAndAppendInfoLine(line);
    }
  }

  public void replaceNewLinesAndAppendPreLine(@NotNull String line) {
    assert myPreInfo != null;
    myPreInfo.appendDescription(line);
  }

  public void replaceTagsAndAppendInfoLine(@NotNull String line) {
    // The regex runs only when the line contains '<', since no br tag can match otherwise.
    if (line.indexOf('<') != -1) {
      line = replaceBrTagsWithNewLines(line);
    }
    myInfoForNewLines.appendDescription(line);
  }

  @NotNull
  private final static Pattern ourBrTagPattern = Pattern.compile("<br\\s?/?>", Pattern.CASE_INSENSITIVE);

  @NotNull
  private static String replaceBrTagsWithNewLines(@NotNull String line) {
    return ourBrTagPattern.matcher(line).replaceAll("\n");
  }

  /**
   * Switching targets drops any pending blank lines, so a new entry never starts with separators
   * carried over from the previous one.
   */
  private void updateInfoForNewLines(@NotNull final JSDocBuilderSimpleInfo info) {
    myInfoForNewLines = info;
    myNewLinesPendingCount = 0;
  }

  /**
   * Dispatches one recognised tag. Most branches return early; tags that reach the end may still
   * be handled as method tags when a function was resolved, and all paths return true.
   */
  @Override
  public boolean onPatternMatch(@NotNull MetaDocType metaDocType,
                                @Nullable String matchName,
                                @Nullable String matchValue,
                                @Nullable String remainingLineContent,
                                @NotNull String line, @NotNull String patternMatched) {

    // A non-nested tag ends any parameter or option context and sends later plain text back to the
    // main target.
    if (!isNestedDocType(metaDocType, patternMatched)) {
      if (myTargetInfo != myInfoForNewLines) {
        updateInfoForNewLines(myTargetInfo);
      }
      currentParameterInfo = null;
    }

    if (metaDocType == MetaDocType.DEFAULT) {
      // An eight-character value starting with "0x" is treated as a colour and its prefix dropped:
      // "0xFF00AA" becomes "FF00AA" with color set.
      boolean color = remainingLineContent.startsWith("0x") && remainingLineContent.length() == 8;
      String content = remainingLineContent.substring(color ? 2 : 0);
      // A dotted name always yields an info object here, possibly NULL_PARAMETER_INFO, so a dotted
      // @default never falls through to the current parameter or to the target's default value.
      final JSDocBuilderParameterInfo parameterInfo = getFieldInfo(matchName);
      if (parameterInfo != null) {
        parameterInfo.initialValue = content;
      }
      else if (currentParameterInfo != null) {
        currentParameterInfo.defaultValue = content;
      }
      else {
        myTargetInfo.setDefaultValue(content, color, remainingLineContent);
      }
      return true;
    }
    if (metaDocType == MetaDocType.SEE) {
      myTargetInfo.addSeeAlsoText(remainingLineContent);
      return true;
    }
    if (metaDocType == MetaDocType.EVENT) {
      myTargetInfo.addEventTag(matchName, remainingLineContent);
      return true;
    }
    if (metaDocType == MetaDocType.EXAMPLE) {
      final JSExampleDocBuilderInfo exampleInfo = myTargetInfo.startExample(remainingLineContent, myElement);
      updateInfoForNewLines(exampleInfo);
      return true;
    }
    if (SIMPLE_TAGS.containsKey(metaDocType)) {
      myTargetInfo.addSimpleTag(SIMPLE_TAGS.get(metaDocType), remainingLineContent);
      return true;
    }
    if (metaDocType == MetaDocType.OPTIONAL_PARAMETERS) {
      JSDocBuilderParameterInfo parameterInfo = null;
      // An option is looked up among the documented @property entries by qualified name first,
      // then among the current parameter's options.
      if (myTargetInfo.myProperties != null && matchName != null) {
        parameterInfo = myTargetInfo.myProperties.get(JSQualifiedNameImpl.fromQualifiedName(matchName));
      }
      if (parameterInfo == null) parameterInfo = getFieldInfo(matchName);

      // Text after the tag is handled as an ordinary comment line, so it extends the description
      // that is currently being built.
      if (remainingLineContent != null) {
        onCommentLine(remainingLineContent);
      }
      if (parameterInfo != null) {
        parameterInfo.optional = true;
        return true;
      }
      return true;
    }
    if (metaDocType == MetaDocType.DEPRECATED) {
      myTargetInfo.deprecated = true;
      if (remainingLineContent != null) {
        onCommentLine(remainingLineContent);
      }
      return true;
    }
    if (metaDocType == MetaDocType.DESCRIPTION) {
      myTargetInfo.appendBlockDescription(remainingLineContent);
      return true;
    }

    // One type source serves every branch below that parses a type from the tag.
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(myElement, true);
    if ((metaDocType == MetaDocType.PRIVATE) ||
        (metaDocType == MetaDocType.PUBLIC) ||
        (metaDocType == MetaDocType.PROTECTED) ||
        (metaDocType == MetaDocType.STATIC)) {
      // Access and static tags accumulate in order, for example @private then @static gives
      // "private, static"; a name on such a tag is parsed as the element's type.
      String metaDocTypeName = StringUtil.toLowerCase(metaDocType.name());
      if (myTargetInfo.modifiers == null) {
        myTargetInfo.modifiers = metaDocTypeName;
      }
      else {
        StringBuilder builder = new StringBuilder();
        myTargetInfo.modifiers = builder.append(myTargetInfo.modifiers).append(", ").append(metaDocTypeName).toString();
      }

      if (matchName != null) myTargetInfo.type = JSTypeUtils.createTypeFromJSDoc(matchName, typeSource);
      return true;
    }
    else if (metaDocType == MetaDocType.TYPE) {
      myTargetInfo.type = JSTypeUtils.createTypeFromJSDoc(matchValue, typeSource);
      return true;
    }
    else if (metaDocType == MetaDocType.FINAL) {
      myTargetInfo.finalAccess = "final";
      return true;
    }
    else if (metaDocType == MetaDocType.REQUIRES) {
      return true;
    }
    else if (metaDocType == MetaDocType.NAMESPACE) {
      myTargetInfo.namespace = matchName;
      return true;
    }
    else if (metaDocType == MetaDocType.INHERIT_DOC) {
      seenInheritDoc = true;
      return true;
    }
    else if (metaDocType == MetaDocType.FIELD && namedItem != null) {
      final String qualifiedName = namedItem.getQualifiedName();
      if (qualifiedName != null && qualifiedName.endsWith("options." + matchName)) {
        if (!StringUtil.isEmpty(remainingLineContent)) {
          myTargetInfo.appendBlockDescription(remainingLineContent);
        }
      }
    }
    else if (metaDocType == MetaDocType.PROPERTY) {
      if (matchName != null) {
        final JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedName(matchName);
        // When the documented element is an implicit element whose name matches the last segment
        // of the property name, that property describes the element itself: its text and type
        // replace what was collected, the property list is dropped, and myPropertyMatched stops
        // further collection.
        if (namedItem instanceof JSImplicitElement && StringUtil.equals(namedItem.getName(), qualifiedName.getName())) {
          myTargetInfo.resetDescription();
          myTargetInfo.appendDescription(remainingLineContent);
          myTargetInfo.type = JSTypeUtils.createTypeFromJSDoc(matchValue, typeSource);
          myPropertyMatched = true;
          myTargetInfo.myProperties = null;
        }
        else if (!myPropertyMatched && (namedItem != null && !StringUtil.equals(namedItem.getName(), qualifiedName.getName()))) {
          if (myTargetInfo.myProperties == null) myTargetInfo.myProperties =
            new LinkedHashMap<>();
          final JSDocBuilderParameterInfo property = new JSDocBuilderParameterInfo(myElement);
          if (matchValue != null) property.type =
            JSTypeUtils.createTypeFromJSDoc(matchValue, JSTypeSource.EXPLICITLY_DECLARED);
          if (qualifiedName.getParent() != null) property.namespace = qualifiedName.getParent().getQualifiedName();
          property.appendDescription(remainingLineContent);
          myTargetInfo.myProperties.put(qualifiedName, property);

          updateInfoForNewLines(property);
        }
      }
    }
    else if (metaDocType == MetaDocType.TYPEDEF) {
      myTargetInfo.type = JSTypeUtils.createTypeFromJSDoc(matchValue, typeSource);
    }

    if (function != null) {
      // The cast holds because the constructor builds method info whenever function is non-null.
      final JSDocBuilderMethodInfo methodGenerationInfo = (JSDocBuilderMethodInfo)myTargetInfo;
      if ((metaDocType == MetaDocType.THROWS) || (metaDocType == MetaDocType.FIRES)) {
        final JSDocBuilderSimpleInfo firesOrThrowsInfo = new JSDocBuilderSimpleInfo();
        // @throws carries its type in the value part, while @fires carries the event name in the
        // name part.
        final String typeString = metaDocType == MetaDocType.THROWS ? matchValue : matchName;
        if (typeString != null) {
          if (metaDocType == MetaDocType.FIRES) {
            firesOrThrowsInfo.hasFiredEvents = true;
          }
          firesOrThrowsInfo.type = JSTypeUtils.createTypeFromJSDoc(typeString, typeSource);
        }
        if (remainingLineContent != null) firesOrThrowsInfo.appendDescription(remainingLineContent);
        (metaDocType == MetaDocType.THROWS ? methodGenerationInfo.throwsInfos : methodGenerationInfo.firesInfos).add(firesOrThrowsInfo);
        // Assigned directly rather than through updateInfoForNewLines, so the pending newline
        // count carries over to the new entry.
        myInfoForNewLines = firesOrThrowsInfo;
      }
      else if (metaDocType == MetaDocType.CONSTRUCTOR || metaDocType == MetaDocType.METHOD) {
        methodGenerationInfo.methodType = StringUtil.toLowerCase(metaDocType.name());
      }
      else if (metaDocType == MetaDocType.FIELD) {
        // A dotted name such as "opts.size" makes the parameter "opts" current when the method has
        // it; an undotted name keeps the current parameter but adds no option, because
        // getFieldName returns null for it.
        if (matchName != null && matchName.indexOf('.') > 0) {
          final String parameterName = matchName.substring(0, matchName.indexOf("."));
          JSDocBuilderParameterInfo info = methodGenerationInfo
            .getInfoForParameterName(parameterName, function);
          if (info != null) {
            currentParameterInfo = info;
          }
        }

        if (currentParameterInfo != null) {
          if (currentParameterInfo.optionsMap == null) currentParameterInfo.optionsMap = new LinkedHashMap<>();

          // Everything after the first dot is the option key, so "opts.a.b" is stored as "a.b",
          // the form getParameterDoc builds for destructured parameters.
          final String fieldName = getFieldName(matchName);
          if (fieldName != null) {
            final JSParameterTypeDecorator parameterType = JSTypeUtils.createParameterType(matchValue, typeSource);
            final JSDocBuilderParameterInfo parameterInfo = new JSDocBuilderParameterInfo(parameterType);
            parameterInfo.appendDescription(remainingLineContent);

            currentParameterInfo.optionsMap.put(fieldName, parameterInfo);

            updateInfoForNewLines(parameterInfo);
          }
        }
      }
      else if (metaDocType == MetaDocType.PARAMETER) {
        JSDocBuilderParameterInfo info = methodGenerationInfo
          .getInfoForParameterName(matchName, function);
        // A named match sets parameterCount to the parameter's one-based position in map order;
        // for parameters (a, b, c), "@param b" sets it to 2, which onCommentLine compares with the
        // map size.
        if (info != null) {
          int index = 0;
          for (JSDocBuilderParameterInfo paramInfo : methodGenerationInfo.parameterInfoMap.values()) {
            if (info == paramInfo) break;
            ++index;
          }
          methodGenerationInfo.parameterCount = index + 1;
        }
        else if (patternMatched.indexOf('@') != -1) {
          ++methodGenerationInfo.parameterCount;
          int index = 0;
          for (JSDocBuilderParameterInfo paramInfo : methodGenerationInfo.parameterInfoMap.values()) {
            if (index + 1 == methodGenerationInfo.parameterCount) {
              info = paramInfo;
              break;
            }

            ++index;
          }
        }

        if (info != null) {
          info.docName = matchName;
          info.appendDescription(remainingLineContent);
          currentParameterInfo = info;
          updateInfoForNewLines(info);
        }
        else {
          onCommentLine(line);
        }
      }
      else if (metaDocType == MetaDocType.RETURN) {
        JSDocBuilderSimpleInfo returnInfo = methodGenerationInfo.returnInfo;
        boolean addReturnTypeInfoFromComments = true;
        // In TypeScript and ECMAScript 4 code a declared return type whose text differs from the
        // documented type takes precedence.
        if (function instanceof JSFunction) {
          final DialectOptionHolder holder = DialectDetector.dialectOfElement(function);
          JSType typeFromCommentsFunction;
          if (holder != null &&
              (holder.isTypeScript || holder.isECMA4) &&
              (typeFromCommentsFunction = JSPsiImplUtils.getTypeFromDeclaration(function)) != null &&
              !typeFromCommentsFunction.getTypeText().equals(matchValue)) {

            addReturnTypeInfoFromComments = false;
          }
        }
        if (matchValue != null) {
          if (addReturnTypeInfoFromComments) {
            returnInfo.type = JSTypeUtils.createTypeFromJSDoc(matchValue, typeSource);
          } else {
            // the declared return type differs, so the documented one is kept as text only
            returnInfo.appendDescription(matchValue + " ");
          }
        }
        if (remainingLineContent != null) returnInfo.appendDescription(remainingLineContent);
        myInfoForNewLines = returnInfo;
      }
    }
    else if (metaDocType == MetaDocType.PARAMETER) {
      // Outside functions, @param lines are shown as text unless the element is an implicit
      // property.
      if (!(myElement instanceof JSImplicitElement) || ((JSImplicitElement)myElement).getType() != JSImplicitElement.Type.Property) {
        onCommentLine(line);
      }
    }

    return true;
  }

  /**
   * Nested tags refine the current parameter or option, so they must not reset text routing the
   * way other tags do.
   */
  public boolean isNestedDocType(@NotNull MetaDocType metaDocType,
                                 @NotNull String patternMatched) {
    return metaDocType == MetaDocType.PARAMETER && patternMatched.indexOf('@') >= 0 ||
           metaDocType == MetaDocType.OPTIONAL_PARAMETERS ||
           metaDocType == MetaDocType.FIELD ||
           metaDocType == MetaDocType.DEFAULT;
  }

  @Override
  public void postProcess() {
    // Inherited documentation is resolved only when @inheritDoc appeared, after the whole comment
    // has been read.
    if (seenInheritDoc) {
      processOverriddenMembers();
    }
  }

  public void processOverriddenMembers() {
    if (myTargetInfo instanceof JSDocBuilderMethodInfo && (myElement instanceof JSFunction || function instanceof JSFunction)) {
      final JSDocBuilderMethodInfo methodInfo = (JSDocBuilderMethodInfo)myTargetInfo;
      // Depth-first search over implemented methods, then nearest overridden members; the first
      // function other than the starting one that has a doc comment is parsed by a fresh builder
      // and merged, and returning false stops the whole search.
      new Processor<JSFunction>() {
        @Override
        public boolean process(JSFunction function) {
          if (function != myElement && function != JSDocumentationBuilder.this.function) {
            final PsiComment docComment = JSDocumentationUtils.findDocComment(function.getNavigationElement());
            if (docComment != null) {
              JSDocumentationBuilder builder = new JSDocumentationBuilder(function, function, docComment, myProvider);

              JSDocumentationUtils.processDocumentationTextFromComment(docComment.getNode(), builder);
              JSDocBuilderMethodInfo superMethodInfo = (JSDocBuilderMethodInfo)builder.myTargetInfo;
              methodInfo.mergeDescriptionWith(superMethodInfo);
              methodInfo.mergeSignatureWith(superMethodInfo);
              return false;
            }
          }
          for(JSFunction f: JSInheritanceUtil.findImplementedMethods(function)) {
            if (!process(f)) {
              return false;
            }
          }

          for(JSPsiElementBase m: JSInheritanceUtil.findNearestOverriddenMembers(function, true)) {
            final JSFunctionItem f = JSPsiImplUtils.calculatePossibleFunction(m, null, true);
            if (f instanceof JSFunction && !process((JSFunction)f)) {
              return false;
            }
          }
          return true;
        }
      }.process(myElement instanceof JSFunction ? (JSFunction)myElement : (JSFunction)function);
    }
    else if (namedItem != null) {
      Collection<JSPsiElementBase> members;

      // For classes the superclasses are used; every member found with a doc comment is merged,
      // not only the first one.
      if (myElement instanceof JSClass) {
        members = ContainerUtil.newArrayList(((JSClass)myElement).getSuperClasses());
      } else {
        members = JSInheritanceUtil.findNearestOverriddenMembers((JSPsiElementBase)myElement, false);
      }

      for(JSPsiElementBase member: members) {
        final PsiComment docComment = JSDocumentationUtils.findDocComment(member);
        if (docComment != null) {
          JSDocumentationBuilder builder = new JSDocumentationBuilder(member, member, docComment, myProvider);

          JSDocumentationUtils.processDocumentationTextFromComment(docComment.getNode(), builder);
          myTargetInfo.mergeDescriptionWith(builder.myTargetInfo);
        }
      }
    }
  }

  /**
   * Returns the text after the first dot: "opts.size" gives "size", "a.b.c" gives "b.c", and a
   * name without a dot or a null name gives null.
   */
  private static String getFieldName(@Nullable String name) {
    if (name == null) return null;
    int dotIndex = name.indexOf('.');
    if (dotIndex == -1) {
      return null;
    }
    return name.substring(dotIndex + 1);
  }

  /**
   * Returned for any dotted name that has no matching option, so callers can tell dotted names,
   * which always get an object, from undotted ones, which get null.
   */
  private final JSDocBuilderParameterInfo NULL_PARAMETER_INFO = new JSDocBuilderParameterInfo((PsiElement)null);

  @Nullable
  private JSDocBuilderParameterInfo getFieldInfo(String name) {
    final String fieldName = getFieldName(name);
    if (fieldName == null) return null;
    final Map<String, JSDocBuilderParameterInfo> map = currentParameterInfo != null ? currentParameterInfo.optionsMap : null;
    if (map == null) return NULL_PARAMETER_INFO;

    JSDocBuilderParameterInfo parameterInfo = map.get(fieldName);
    return parameterInfo != null ? parameterInfo : NULL_PARAMETER_INFO;
  }

  @Nullable
  final String getDoc() {
    final StringBuilder newResult = new StringBuilder();
    myTargetInfo.appendDoc(newResult, myProvider);
    // A section table left empty by appendDoc is removed, so documentation with no content yields
    // null.
    StringUtil.trimEnd(newResult, "<table class='sections'></table>");
    return newResult.length() > 0 ? newResult.toString() : null;
  }

  /**
   * Falls back to "[expr]" for a computed name that reads as a reference, "[<computed>]" for other
   * computed names and "<unknown>" otherwise.
   */
  static String getNameForDocumentation(JSPsiElementBase element) {
    final String name = element.getName();
    if (name != null) return name;
    if (element instanceof JSComputedPropertyNameOwner) {
      final ES6ComputedName computedName = ((JSComputedPropertyNameOwner)element).getComputedPropertyName();
      final String expressionAsReferenceName = computedName == null ? null : computedName.getExpressionAsReferenceName();
      if (expressionAsReferenceName != null) return "[" + expressionAsReferenceName + "]";
      return "[<computed>]";
    }
    return "<unknown>";
  }

  @Nullable
  public String getParameterDoc(JSParameter parameter, PsiElement docComment) {
    if (function == null) return null;
    String name = parameter.getName();
    JSDocBuilderMethodInfo methodInfo = (JSDocBuilderMethodInfo)myTargetInfo;
    JSDocBuilderParameterInfo parameterInfo = methodInfo.parameterInfoMap.get(parameter);
    // A parameter documented directly wins; the destructuring lookup below runs only when the
    // parameter has no entry at all.
    if (parameterInfo != null && parameterInfo.hasSomeInfo()) {
      return buildParameterInfo(name, parameterInfo);
    }
    else if (parameterInfo == null && docComment instanceof JSDocComment && function instanceof JSFunction) {
      if (JSDestructuringUtil.isDestructuring(parameter.getParent())) {
        JSEvaluateContext context = new JSEvaluateContext(null);
        final JSDestructuringParameter destructuringParameter =
          (JSDestructuringParameter)JSDestructuringUtil.findDestructuringParent((JSElement)parameter.getParent(),
                                                                                context,
                                                                                JSDestructuringParameter.class::isInstance);
        if (destructuringParameter != null) {
          // Joins the property steps from the parameter up to the destructuring parameter into a
          // dotted path, for example steps a and b give "a.b"; any non-property step makes the
          // path null. The combiner runs only for parallel streams.
          String fieldName = context.getJSElementsToApply().stream().reduce("", (fieldPath, element) -> {
            if (fieldPath == null) return null;
            if (element instanceof JSApplyPropertyElement) {
              return (fieldPath.isEmpty() ? "" : fieldPath + ".") + ((JSApplyPropertyElement)element).getName();
            }
            return null;
          }, String::concat);
          JSDocBuilderParameterInfo containerInfo = methodInfo.parameterInfoMap.get(destructuringParameter);
          if (containerInfo != null && containerInfo.hasSomeInfo() && fieldName != null) {
            JSDocBuilderParameterInfo fieldInfo =
              containerInfo.optionsMap != null ? containerInfo.optionsMap.get(fieldName) : null;
            // Falls back to the container parameter's own documentation when no option matches the
            // path.
            return buildParameterInfo(name, fieldInfo != null ? fieldInfo : containerInfo);
          }
        }
      }
    }
    return null;
  }

  @NotNull
  private String buildParameterInfo(String name, JSDocBuilderParameterInfo parameterInfo) {
    final StringBuilder newResult = new StringBuilder();
    parameterInfo.appendDoc(name, myTargetInfo, newResult);
    return newResult.toString();
  }

  public boolean fillEvaluatedType() {
    // Classes count as typed without evaluation, so documentation never computes a type for them.
    if (myElement instanceof JSClass) return true;

    if (myTargetInfo.type == null) {
      myTargetInfo.type = calculateEvaluatedType();
    }
    return myTargetInfo.type != null;
  }

  @Nullable
  private JSType calculateEvaluatedType() {
    final JSType declaredType = JSTypeUtils.getTypeOfElement(myElement);
    // A declared type is used unless it contains evaluable-only parts, which are then computed
    // from the initializer.
    if (declaredType != null && !JSTypeUtils.hasTypes(declaredType, JSEvaluableOnlyType.class)) {
      return declaredType;
    }

    final JSExpression expressionForTypeEvaluation = JSPsiImplUtils.getAssignedExpression(myElement);
    // Function expressions are skipped because they are documented as functions; an any type is
    // not informative enough to show.
    if (expressionForTypeEvaluation != null && !(expressionForTypeEvaluation instanceof JSFunctionExpression)) {
      JSType type = JSResolveUtil.getExpressionJSType(expressionForTypeEvaluation);
      if (type != null && !(type instanceof JSAnyType)) {
        // Strict types are copied with strictness turned off before being shown.
        if (type.getSource().isStrict()) {
          type = JSTypeUtils.copyWithStrictRecursive(type, false);
        }
        return type;
      }
    }

    // Only elements without an initializer fall back to the type shown by the type info action; an
    // initializer that produced no usable type gives null.
    if (expressionForTypeEvaluation == null) return JSShowTypeInfoAction.getTypeForDocumentation(myElement);
    return null;
  }
}
