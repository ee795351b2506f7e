/*
 * Supplies the type hint for JavaScript and TypeScript code. getExpressionsAt offers the candidate
 * elements around the caret, and getInformationHint builds the HTML hint for the one chosen. For
 * references and variables it first asks the Flow server service, when Flow is enabled, and
 * returns that answer unchanged. Otherwise it computes a type with getTypeForDocumentation,
 * expands it with expandTypesForPresentation and renders it with getNonEmptyPresentableType. For
 * union or intersection types it then appends one escaped line per member.
 */
package com.intellij.lang.javascript.actions;

import com.intellij.lang.ExpressionTypeProvider;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.flow.FlowJSServerManager;
import com.intellij.lang.javascript.flow.FlowJSServerService;
import com.intellij.lang.javascript.flow.FlowJSSettingsManager;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeTextStringBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.xml.util.XmlStringUtil;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSShowTypeInfoAction extends ExpressionTypeProvider<PsiElement> {
  /**
   * Shown instead of a type when no type is found and the file is not TypeScript.
   */
  public static final String UNKNOWN_TYPE_TEXT = "<unknown type>";

  @Override
  @NotNull
  public String getInformationHint(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    FlowJSServerService service = FlowJSServerManager.getService(file);
    // Flow is asked only for references and variables, and only when a Flow service exists for the
    // file and the Flow settings allow other services.
    if ((element instanceof JSReferenceExpression || element instanceof JSVariable) && service != null &&
        FlowJSSettingsManager.areOtherServicesEnabled(file)) {
      // A null answer means Flow had no type, so control falls through to the built-in evaluation
      // below.
      final String result = service.getTypeOfElementUnderProgress((JSElement)element);
      //always use flow type if existing
      if (result != null) return result;
    }

    //fallback fo intellij implementation
    final JSType type = expandTypesForPresentation(getTypeForDocumentation(element));
    // The cast requires the element to be a JSElement.
    final String presentableType = getNonEmptyPresentableType(type, (JSElement)element);

    // Only the type text is escaped here, because the member part is escaped one member at a time
    // and must keep its own line-break markup.
    return XmlStringUtil.escapeString(presentableType) + getEscapedMembersPresentation(type);
  }

  @Nullable
  public static JSType getTypeForDocumentation(@NotNull PsiElement element) {
    JSType type = null;
    if (element instanceof JSExpression) {
      type = JSResolveUtil.getExpressionJSType((JSExpression)element);
    } else if (element instanceof JSParameter) {
      type = ((JSParameter)element).getJSType();
      // The contextual type is tried only when the parameter has no written type annotation, so an
      // explicit annotation that resolved to null is not replaced.
      if (type == null && ((JSParameter)element).getTypeElement() == null) {
        type = JSContextTypeEvaluator.getParameterType((JSParameter)element, new JSEvaluateContext(element.getContainingFile()), JSExpectedTypeKind.CONTEXTUAL);
      }
    } else if (element instanceof JSTypeDeclarationOwner) {
      type = ((JSTypeDeclarationOwner)element).getJSType();
      if (type == null) type = JSResolveUtil.getElementJSType(element);
    }
    // When the expression sits directly under a call, its type is narrowed to the signature used
    // by that call.
    if (type != null && element instanceof JSExpression && element.getParent() instanceof JSCallExpression) {
      JSCallExpression callExpression = (JSCallExpression)element.getParent();
      // Whether the call is a new expression is passed on, so the lookup can tell a construction
      // from a plain call.
      List<JSType> functionTypes = JSTypeUtils.getFunctionType(type, callExpression instanceof JSNewExpression, callExpression).collect(Collectors.toList());
      // Generic arguments are applied only when exactly one function signature results; with
      // several overloads or none, the unsubstituted type is returned.
      if (functionTypes.size() == 1 && functionTypes.get(0) instanceof JSFunctionTypeImpl) {
        return TypeScriptGenericTypesEvaluator.applyTypeScriptGenericArguments((JSFunctionTypeImpl)functionTypes.get(0), callExpression);
      }
    }
    return type;
  }

  @Override
  @NotNull
  public String getErrorHint() {
    return JSBundle.message("js.show.type.info.action.error");
  }

  @Override
  @NotNull
  public List<PsiElement> getExpressionsAt(@NotNull PsiElement elementAt) {
    // Walks from the caret element up through every parent, innermost first. It keeps expressions,
    // except arrow functions and definition expressions, and also keeps variables even though they
    // are not expressions.
    return SyntaxTraverser.psiApi().parents(elementAt)
      .filter((o) ->
                (o instanceof JSExpression &&
                 !(o instanceof JSFunctionExpression && ((JSFunctionExpression)o).isArrowFunction()) &&
                 !(o instanceof JSDefinitionExpression)
                ) ||
                (o instanceof JSVariable)
              ).toList();
  }

  @NotNull
  public static String getNonEmptyPresentableType(@Nullable JSType type, @NotNull JSElement element) {
    // A missing type renders as UNKNOWN_TYPE_TEXT outside TypeScript, while in TypeScript it is
    // shown as the any type.
    if (type == null) {
      if (!DialectDetector.isTypeScript(element)) return UNKNOWN_TYPE_TEXT;
      type = JSAnyType.get(element, false);
    }
    return type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
  }

  @NotNull
  public static String getEscapedMembersPresentation(@Nullable JSType type) {
    // Only union and intersection types get a member list; every other type, including null, adds
    // nothing to the hint.
    if (!(type instanceof JSUnionOrIntersectionType)) {
      return "";
    }

    final JSRecordType recordType= type.asRecordType();
    final List<JSRecordType.TypeMember> typeMembers= recordType.getTypeMembers();
    // An empty member list returns an empty string, so no stray line breaks are appended.
    if (typeMembers.isEmpty()) {
      return "";
    }

    // The anonymous subclass replaces the normal record text with one line per member. For members
    // a and b the result is "<br>&nbsp;&nbsp;" plus escaped a, then "<br>&nbsp;&nbsp;" plus
    // escaped b, with no braces or separators between them.
    JSRecordTypeImpl wrappedRecordType = new JSRecordTypeImpl(recordType.getSource(), typeMembers) {
      @Override
      public void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
        final String typeSeparator= getTypeSeparator();
        final char quote= getQuote();
        final Iterator<TypeMember> iterator= getTypeMembers().iterator();

        while (iterator.hasNext()) {
          JSRecordType.TypeMember typeMember= iterator.next();

          builder.append("<br>&nbsp;&nbsp;");

          // Each member is rendered into its own fresh builder so that its text alone can be
          // escaped before it is appended, while the line-break markup stays raw.
          JSTypeTextStringBuilder memberBuilder = new JSTypeTextStringBuilder();
          typeMember.appendMemberPresentation(format, memberBuilder, typeSeparator, quote);
          builder.append(XmlStringUtil.escapeString(memberBuilder.getResult()));
        }
      }
    };
    return wrappedRecordType.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
  }

  @Nullable
  public static JSType expandTypesForPresentation(@Nullable JSType type) {
    return TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
  }
}
