/*
 * Builds function signature text for the ECMAScript 4 dialect by overriding three steps of
 * JSFunctionSignatureGenerator.getSignature. A visibility keyword is added in class scope, every
 * parameter except a rest parameter carries a type, and a return type closes the signature. For
 * example, a non-class static function foo with parameters (a,"int") and (b,null) and return type
 * "void" gives "static function foo(a:int,b:*):void".
 */
package com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class ECMA4FunctionSignatureGenerator extends JSFunctionSignatureGenerator {
  @Override
  protected void appendFunctionNameWithModifiers(JSFunctionSignatureInfo info, StringBuilder signature, PsiElement context) {
    if (info.isFunctionExpression()) {
      appendFunctionExpression(context, info, signature);
    } else {
      // Only class members get a visibility keyword; unlike the base generator, the async, getter,
      // setter and generator flags are not written on this path.
      if (info.getScope() == JSFunctionSignatureInfo.Scope.CLASS) {
        JSAttributeList.AccessType accessType = info.getAccessType();
        signature.append(JSVisibilityUtil.accessTypeToKeyword(accessType, DialectOptionHolder.ECMA_4)).append(" ");
      }

      if (info.isStatic()) {
        signature.append("static ");
      }
      signature.append("function ").append(info.getFunctionName());
    }
  }

  @Override
  protected @NotNull String getFunctionParameter(Couple<String> oneParam) {
    // VAR_ARG_TYPE is a marker value, compared by identity
    if (oneParam.second == JSFunctionSignatureInfo.VAR_ARG_TYPE) {
      return "... " + oneParam.first;
    }

    String typeName = oneParam.second;
    return oneParam.first + ":" + (StringUtil.isEmpty(typeName) ? "*" : typeName);
  }

  @Override
  protected void appendFunctionEnding(JSFunctionSignatureInfo info, StringBuilder signature) {
    signature.append(":");
    signature.append(info.getReturnType());
  }
}
