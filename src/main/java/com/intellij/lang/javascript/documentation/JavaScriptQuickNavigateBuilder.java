/*
 * Builds the quick-navigate hover text for JavaScript and TypeScript declarations, adding
 * TypeScript and ES6 module cases on top of the superclass. Namespaces, modules and import/export
 * parts get their own prefixes and kinds before the superclass handles the rest. Type text is
 * adjusted as it is computed: composite types are optimized, generic types become arrays, optional
 * property signatures are widened with undefined, and a narrowed type at the reference site wins
 * over the declared type. A type substitutor is worked out for each candidate in TypeScript code
 * only, and getGenerics uses it to render type parameter lists such as "<T,U>". That text is
 * inserted before function parameters, before class extends/implements clauses and after generic
 * interface names in parent info.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptDeclarationMappings;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptQuickNavigateBuilder extends JSQuickNavigateBuilder {

  /**
   * Internal modules get the prefix "namespace " and other modules get "module ". Import/export
   * parts get no prefix and take their kind from getKindForImport. Every other element is handled
   * by the superclass.
   */
  @Nullable
  @Override
  protected String getQuickNavigateInfoForNavigationElement(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    if (element instanceof TypeScriptModule) {
      String prefix = ((TypeScriptModule) element).isInternal() ? "namespace " : "module ";
      return createQuickNavigateForJSElement((TypeScriptModule)element, originalElement, prefix, ObjectKind.SIMPLE_DECLARATION);
    } else if (element instanceof ES6ImportExportDeclarationPart) {
      ES6ImportExportDeclarationPart part = (ES6ImportExportDeclarationPart)element;
      ObjectKind kind = getKindForImport(part);
      return createQuickNavigateForJSElement(part, originalElement, "", kind);
    }
    return super.getQuickNavigateInfoForNavigationElement(element, originalElement);
  }

  /**
   * Checks run in order: an import specifier gives IMPORT_SPECIFIER, an imported binding gives
   * IMPORT_ALL for a namespace import and IMPORT_DEFAULT otherwise, and an export specifier or
   * exported default binding gives EXPORT. Any other part falls through to SIMPLE_DECLARATION.
   */
  @NotNull
  protected ObjectKind getKindForImport(@NotNull ES6ImportExportDeclarationPart part) {
    ObjectKind kind;
    if (part instanceof ES6ImportSpecifier) {
      kind = ObjectKind.IMPORT_SPECIFIER;
      return kind;
    } else if (part instanceof ES6ImportedBinding) {
      kind = ((ES6ImportedBinding)part).isNamespaceImport() ? ObjectKind.IMPORT_ALL : ObjectKind.IMPORT_DEFAULT;
      return kind;
    } else if (part instanceof ES6ExportSpecifier || part instanceof ES6ExportedDefaultBinding) {
      kind = ObjectKind.EXPORT;
      return kind;
    }

    kind = ObjectKind.SIMPLE_DECLARATION;
    return kind;
  }

  @Override
  @Nullable
  protected String getTypeTextForQuickNavigate(@Nullable JSType rawType, @NotNull JSTypeSubstitutor substitutor) {
    // Through applyCompositeMapping, each type is first optimized if it is composite and then
    // passed to asArrayIfGenericType, before the superclass renders the text.
    rawType = JSTypeUtils.applyCompositeMapping(rawType, type -> JSArrayType.GenericArrayBuilder.asArrayIfGenericType(
      JSCompositeTypeImpl.optimizeTypeIfComposite(type)));
    return super.getTypeTextForQuickNavigate(rawType, substitutor);
  }

  @Nullable
  @Override
  protected String getVariableOrFieldTypeText(@NotNull JSFieldVariable variableOrField, @NotNull JSTypeSubstitutor substitutor) {
    // Delegates unchanged to the superclass.
    return super.getVariableOrFieldTypeText(variableOrField, substitutor);
  }

  /**
   * Steps run in a fixed order. An unnamed declaration yields null, the narrowed type at the
   * reference site comes next, then an optional property signature is shown with undefined added
   * to its type, and only then does the superclass infer a type.
   */
  @Override
  @Nullable
  protected String getVariableOrFieldInferredTypeText(@NotNull JSFieldVariable resolved,
                                                      @NotNull PsiElement originalElement,
                                                      @NotNull JSTypeSubstitutor substitutor) {
    String name = resolved.getName();
    if (name == null) {
      return null;
    }

    // The narrowed type is tried before the optional-property case, so a reference narrowed by a
    // guard shows its narrowed type rather than the undefined-widened one.
    String text = getNarrowedTypeText(originalElement, substitutor);
    if (text != null) {
      return text;
    }

    if (resolved instanceof TypeScriptPropertySignature && ((TypeScriptPropertySignature)resolved).isOptional()) {
      JSType type = TypeScriptTypeGuard.wrapWithUndefined(resolved.getJSType(), null);
      return getTypeTextForQuickNavigate(type, substitutor);
    }

    return super.getVariableOrFieldInferredTypeText(resolved, originalElement, substitutor);
  }

  @Override
  @NotNull
  protected ObjectKind getFieldOrVariableKind(@NotNull JSFieldVariable variableOrField) {
    // Class fields and TypeScript constructor parameters that declare fields both count as
    // PROPERTY, so they are described the same way in the hover.
    if ((variableOrField instanceof JSField) ||
        (variableOrField instanceof JSParameter && TypeScriptPsiUtil.isFieldParameter(((JSParameter)variableOrField)))) {
      return ObjectKind.PROPERTY;
    }
    return super.getFieldOrVariableKind(variableOrField);
  }

  @NotNull
  @Override
  protected JSTypeSubstitutor getTypeSubstitutor(@NotNull JSElement candidate, @NotNull PsiElement originalElement) {
    // Outside TypeScript no generic substitution is done, so the EMPTY substitutor leaves type
    // parameters as written.
    if (!DialectDetector.isTypeScript(candidate)) {
      return JSTypeSubstitutor.EMPTY;
    }

    boolean isSourceElement = isElementFromTSSources(candidate, originalElement);
    JSElement typeSubstitutorTarget = candidate;
    // The cast below holds because isElementFromTSSources returns true only when originalElement
    // is a JSReferenceExpression.
    if (isSourceElement) {
      typeSubstitutorTarget = getOriginalResolvedElement(candidate, (JSReferenceExpression)originalElement);
    }

    JSTypeSubstitutor substitutorForMember = TypeScriptGenericTypesEvaluator.getInstance()
      .getTypeSubstitutorForMember(typeSubstitutorTarget, originalElement);
    // For members marked as coming from TypeScript sources, the substitutor is wrapped in a
    // StringTypeSubstitutor. Other members use it directly.
    return isSourceElement ? new JSTypeSubstitutor.StringTypeSubstitutor(substitutorForMember) : substitutorForMember;
  }

  /**
   * True only when the hover started from a reference expression and the member's
   * SOURCE_FILE_MARKER value is Boolean.TRUE. A missing marker counts as false.
   */
  private static boolean isElementFromTSSources(@NotNull JSElement member, @NotNull PsiElement originalElement) {
    return originalElement instanceof JSReferenceExpression &&
           Boolean.TRUE.equals(TypeScriptDeclarationMappings.SOURCE_FILE_MARKER.get(member));
  }

  @NotNull
  private static JSElement getOriginalResolvedElement(@NotNull JSElement member, @NotNull JSReferenceExpression originalElement) {
    // The reference is resolved again. Its result replaces member only when exactly one element
    // comes back and it is a JSElement. Zero or several results keep the member passed in.
    ResolveResult[] results = originalElement.multiResolve(false);
    Collection<PsiElement> resolvedElements = JSResolveResult.toElements(results);
    if (resolvedElements.size() != 1) {
      return member;
    }
    PsiElement candidate = ContainerUtil.getFirstItem(resolvedElements);
    if (candidate instanceof JSElement) {
      member = (JSElement)candidate;
    }
    return member;
  }

  @Override
  protected void appendParameterList(@NotNull JSFunction function,
                                     @NotNull StringBuilder result,
                                     @NotNull JSTypeSubstitutor substitutor) {
    // The type parameter text is appended just before whatever the superclass writes for the
    // parameter list.
    if (function instanceof TypeScriptTypeParameterListOwner) {
      String generics = getGenerics((TypeScriptTypeParameterListOwner)function, substitutor);
      if (generics != null) {
        result.append(generics);
      }
    }
    super.appendParameterList(function, result, substitutor);
  }

  /**
   * Returns null when the owner has no type parameter list or the list is empty, so callers append
   * nothing.
   */
  @Nullable
  protected static String getGenerics(@NotNull TypeScriptTypeParameterListOwner owner, @NotNull JSTypeSubstitutor substitutor) {
    TypeScriptTypeParameterList list = owner.getTypeParameterList();
    if (list == null) {
      return null;
    }

    TypeScriptTypeParameter[] parameters = list.getTypeParameters();
    if (parameters.length == 0) {
      return null;
    }

    StringBuilder newBuilder = new StringBuilder();
    newBuilder.append("<");

    // Each parameter is shown as its substituted type in presentable form if the substitutor maps
    // its generic id, otherwise by its name, or "?" when it has none. The results are joined with
    // "," and no spaces. For example, T mapped to string and U unmapped gives "<string,U>".
    newBuilder.append(StringUtil.join(parameters, typeParameter -> {
      String name = typeParameter.getName();
      if (name == null) {
        name = "?";
      }

      JSTypeSubstitutor.JSTypeGenericId id = typeParameter.getGenericId();
      JSType type = substitutor.get(id);
      return type == null ? name : type.getTypeText(JSType.TypeTextFormat.PRESENTABLE);
    }, ","));

    newBuilder.append(">");
    return newBuilder.toString();
  }

  @Override
  protected void appendClassAttributes(@NotNull JSClass jsClass,
                                       @NotNull PsiElement originalElement,
                                       @Nullable String packageOrModule,
                                       @NotNull StringBuilder result) {
    // Type aliases and enums get their attribute list followed by the keyword "type " or "enum ",
    // and the superclass's class attributes are skipped. Other classes go to the superclass.
    boolean isAlias = jsClass instanceof TypeScriptTypeAlias;
    boolean isEnum = jsClass instanceof TypeScriptEnum;

    if (isAlias || isEnum) {
      appendAttrList(jsClass, result);
      result.append(isAlias ? "type " : "enum ");
    }
    else {
      super.appendClassAttributes(jsClass, originalElement, packageOrModule, result);
    }
  }

  /**
   * Computes its own substitutor from the original element, so class generics show substituted
   * types where the hover site supplies them.
   */
  private void appendGenerics(@NotNull JSClass jsClass, @NotNull PsiElement originalElement, @NotNull StringBuilder result) {
    if (jsClass instanceof TypeScriptTypeParameterListOwner) {
      JSTypeSubstitutor substitutor = getTypeSubstitutor(jsClass, originalElement);
      String generics = getGenerics((TypeScriptTypeParameterListOwner)jsClass, substitutor);
      if (generics != null) {
        result.append(generics);
      }
    }
  }

  @Override
  protected void appendClassExtendsAndImplements(@NotNull JSClass jsClass,
                                                 @NotNull PsiElement originalElement,
                                                 @NotNull String packageNameOrEmptyString,
                                                 @NotNull StringBuilder result) {
    // Generics are appended before the superclass adds extends/implements, so they follow the
    // class name directly.
    appendGenerics(jsClass, originalElement, result);
    super.appendClassExtendsAndImplements(jsClass, originalElement, packageNameOrEmptyString, result);
  }

  @NotNull
  @Override
  protected String getVarPrefix(@NotNull JSVariable variable) {
    // Fields and parameters get an empty prefix. Other variables use the superclass prefix.
    if (variable instanceof JSField ||
        variable instanceof JSParameter) {
      return "";
    }
    return super.getVarPrefix(variable);
  }

  @Override
  protected String getParentInfo(@Nullable PsiElement parent,
                                 @NotNull PsiNamedElement element,
                                 @NotNull JSTypeSubstitutor substitutor) {
    // A constructor parameter that declares a field is reported under its containing class rather
    // than under the constructor.
    if (element instanceof JSParameter && TypeScriptPsiUtil.isFieldParameter(((JSParameter)element))) {
      parent = JSUtils.getMemberContainingClass(element);
    }

    // For a generic interface, the parent text is its qualified name, or "default" when that is
    // null, plus the generics escaped for XML. For example, Box with parameter T gives
    // "Box&lt;T&gt;". An interface without generics falls through to the later checks.
    if (parent instanceof TypeScriptInterfaceClass) {
      String generics = getGenerics(((TypeScriptTypeParameterListOwner)parent), substitutor);
      if (generics != null) {
        String className = StringUtil.notNullize(((JSClass)parent).getQualifiedName(), "default");
        return className + StringUtil.escapeXmlEntities(generics);
      }
    }

    // Internal modules (namespaces) are shown by their qualified name.
    if (parent instanceof TypeScriptModule && ((TypeScriptModule)parent).isInternal()) {
      return ((TypeScriptModule)parent).getQualifiedName();
    }

    return super.getParentInfo(parent, element, substitutor);
  }

  @Override
  @Nullable
  protected String getNarrowedTypeText(@NotNull PsiElement originalElement, @NotNull JSTypeSubstitutor substitutor) {
    // Only reference expressions that the type guard checker deems narrowable are considered. The
    // narrowed type is used if it is a TypeScript type or is not a record type. Otherwise null is
    // returned and callers fall back to the declared type.
    if (originalElement instanceof JSReferenceExpression &&
        JSTypeGuardChecker.isNarrowableReference((JSExpression)originalElement)) {
      JSType narrowType = JSResolveUtil.getExpressionJSType((JSExpression)originalElement);
      if (narrowType != null &&
          (narrowType.isTypeScript() || !(narrowType instanceof JSRecordType))) {
        return getTypeTextForQuickNavigate(narrowType, substitutor);
      }
    }
    return null;
  }
}
