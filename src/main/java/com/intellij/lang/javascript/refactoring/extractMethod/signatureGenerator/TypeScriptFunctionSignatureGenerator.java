/*
 * Builds TypeScript function signatures: outside class scope it falls back to the base generator,
 * while class members get optional visibility, static, abstract and async modifiers, a type
 * parameter list after the name, optionally typed parameters and an optional return type. For
 * example, a public static async class method load with type parameters "<T>", parameters
 * (id,"string") and (opts,null) and return type "Promise<T>", with USE_PUBLIC_MODIFIER off, gives
 * "static async load<T>(id:string,opts): Promise<T>".
 */
package com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.lang.typescript.formatter.TypeScriptCodeStyleSettings;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class TypeScriptFunctionSignatureGenerator extends JSFunctionSignatureGenerator {
  @Override
  protected void appendFunctionNameWithModifiers(JSFunctionSignatureInfo info, StringBuilder signature, PsiElement context) {
    if (info.getScope() != JSFunctionSignatureInfo.Scope.CLASS) {
      super.appendFunctionNameWithModifiers(info, signature, context);
      return;
    }

    JSAttributeList.AccessType accessType = info.getAccessType();

    // A keyword is written for any non-public access; public is written only when the context is
    // known, is not an object literal and the code style asks for the modifier, so a null context
    // leaves public members bare.
    if (accessType != JSAttributeList.AccessType.PUBLIC ||
        (context != null && !(context instanceof JSObjectLiteralExpression) &&
         TypeScriptCodeStyleSettings.getTypeScriptSettings(context).USE_PUBLIC_MODIFIER)) {
      signature.append(JSVisibilityUtil.accessTypeToKeyword(accessType, DialectOptionHolder.TS)).append(" ");
    }

    if (info.isStatic()) {
      signature.append("static ");
    }
    if (info.isAbstract()) {
      signature.append("abstract ");
    }
    if (info.isAsync()) {
      signature.append("async ");
    }
    // A getter or setter gets no generator star here, unlike in the base generator.
    if (info.isGetter()) {
      signature.append("get ");
    } else if (info.isSetter()) {
      signature.append("set ");
    } else if (info.isGenerator()) {
      signature.append("*");
    }

    signature.append(info.getFunctionName());
    if (info.getMyTypeParameterList() != null) {
      signature.append(info.getMyTypeParameterList());
    }
  }

  @Override
  protected @NotNull String getFunctionParameter(Couple<String> oneParam) {
    // VAR_ARG_TYPE is a marker value, compared by identity
    if (oneParam.second == JSFunctionSignatureInfo.VAR_ARG_TYPE) {
      return "... " + oneParam.first;
    }

    String typeName = oneParam.second;
    return oneParam.first + (!StringUtil.isEmpty(typeName) ? ":" + typeName : "");
  }

  @Override
  protected void appendFunctionEnding(JSFunctionSignatureInfo info, StringBuilder signature) {
    if (StringUtil.isNotEmpty(info.getReturnType())) {
      signature.append(": ");
      signature.append(info.getReturnType());
    }
  }
}
