/*
 * Formats the labels of TypeScript call signatures, property signatures, index signatures and
 * classes for the structure view. Other element kinds fall through to the JavaScript base
 * presentation. buildPresentationForElement picks a branch by PSI type and builds the label in a
 * StringBuilder. Types are printed in presentable form, and the text between a name and its type
 * comes from getTypeSeparator.
 */
package com.intellij.lang.typescript.structureView;

import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.lang.javascript.structureView.JSStructureItemPresentation;
import com.intellij.lang.javascript.structureView.JSStructureViewElementBase;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

class TypeScriptStructureItemPresentation extends JSStructureItemPresentation {

  TypeScriptStructureItemPresentation(@NotNull JSStructureViewElementBase jsStructureViewElement) {
    super(jsStructureViewElement);
  }

  @Override
  protected String buildPresentationForElement(final PsiElement element) {
    // A null builder means no TypeScript branch matched, and the return statement then falls back
    // to the superclass.
    StringBuilder presentation = null;
    if (element instanceof TypeScriptCallSignature) {
      presentation = new StringBuilder();
      // For a constructor signature, "new" is appended directly in front of the formatted function
      // signature, with no separator added here.
      presentation.append(((TypeScriptCallSignature)element).isConstructor() ? "new" : "");
      presentation.append(JSFormatUtil.buildFunctionSignaturePresentation((JSFunction)element));
    }
    else if (element instanceof TypeScriptPropertySignature) {
      presentation = new StringBuilder();
      presentation.append(JSPsiImplUtils.getNameOrComputedPropertyName((TypeScriptPropertySignature)element, true));
      final JSTypeDeclaration type = ((TypeScriptPropertySignature)element).getTypeDeclaration();
      // The type suffix is added only when a type annotation exists and is not an object type
      // literal; otherwise the label is just the name.
      if (type != null && !(type instanceof TypeScriptObjectType)) {
        presentation.append(getTypeSeparator());
        presentation.append(getTypePresentation(type));
      }
    }
    else if (element instanceof TypeScriptIndexSignature) {
      // For an index signature written as key: string mapped to number, the label is "[" plus
      // "key", the separator and "string", then "]", the separator and "number". The parameter
      // name and parameter type inside the brackets and the value type after them are each left
      // out when absent.
      presentation = new StringBuilder("[");
      final TypeScriptIndexSignature indexSignature = (TypeScriptIndexSignature)element;
      final PsiElement parameterNameElement = indexSignature.getParameterNameElement();
      if (parameterNameElement != null) {
        presentation.append(parameterNameElement.getText());
      }
      final JSTypeDeclaration parameterType = indexSignature.getParameterType();
      if (parameterType != null) {
        presentation.append(getTypeSeparator());
        presentation.append(getTypePresentation(parameterType));
      }
      presentation.append("]");
      final JSTypeDeclaration type = indexSignature.getType();
      if (type != null) {
        presentation.append(getTypeSeparator());
        presentation.append(getTypePresentation(type));
      }
    }
    else if (element instanceof TypeScriptClass) {
      // unnamed classes are shown with an anonymous name
      String typeLabel = ((TypeScriptClass)element).getName();
      if (typeLabel == null) {
        typeLabel = JSFormatUtil.getAnonymousName(element);
      }
      presentation = new StringBuilder(typeLabel);
      // add type parameters
      final TypeScriptTypeParameterList list = ((TypeScriptClass)element).getTypeParameterList();
      if (list != null) {
        presentation.append("<");
        // Type parameter names are joined with ", ", and a parameter with a null name contributes
        // an empty string, so a list T, U gives "Name<T, U>".
        presentation.append(StringUtil.join(list.getTypeParameters(), parameter -> StringUtil.notNullize(parameter.getName()), ", "));
        presentation.append(">");
      }
    }
    // Only one branch can set the builder, so the returned label comes from exactly one TypeScript
    // case or from the base class.
    return presentation != null ? presentation.toString() : super.buildPresentationForElement(element);
  }

  @NotNull
  private static String getTypePresentation(JSTypeDeclaration type) {
    // The PSI type declaration is resolved to a JSType and rendered in PRESENTABLE format, not as
    // raw source text.
    return type.getJSType().getTypeText(JSType.TypeTextFormat.PRESENTABLE);
  }

  @NotNull
  protected String getTypeSeparator() {
    // The separator depends on the PSI element of this view element, via the symbol presentation
    // provider, rather than on the element being formatted.
    return JSSymbolPresentationProvider.getDefaultTypeSeparator(element.getElement());
  }
}
