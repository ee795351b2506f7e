/*
 * Builds the text of a function signature from a JSFunctionSignatureInfo in three steps that
 * getSignature runs in order: name with modifiers, parenthesised parameters, then an ending.
 * Subclasses override the steps for other dialects; this base version writes untyped parameters
 * and no ending. For example, a GLOBAL async generator named gen with parameters x and y gives
 * "async function *gen(x,y)".
 */
package com.intellij.lang.javascript.refactoring.extractMethod.signatureGenerator;

import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionSignatureGenerator {
  public StringBuilder getSignature(@NotNull JSFunctionSignatureInfo info, PsiElement context) {
    StringBuilder signature = new StringBuilder();

    appendFunctionNameWithModifiers(info, signature, context);
    appendFunctionParameters(info, signature);
    appendFunctionEnding(info, signature);

    return signature;
  }

  protected void appendFunctionNameWithModifiers(JSFunctionSignatureInfo info, StringBuilder signature, PsiElement context) {
    if (info.isFunctionExpression()) {
      appendFunctionExpression(context, info, signature);
    } else {
      if (info.isStatic()) {
        signature.append("static ");
      }
      if (info.isAsync()) {
        signature.append("async ");
      }
      // Class members and object-literal methods are written without the function keyword.
      if (info.getScope() != JSFunctionSignatureInfo.Scope.CLASS && info.getScope() != JSFunctionSignatureInfo.Scope.JS_OBJECT) {
        signature.append("function ");
      }

      // If both getter and setter flags are set, only get is written.
      if (info.isGetter()) {
        signature.append("get ");
      } else if (info.isSetter()) {
        signature.append("set ");
      }
      if (info.isGenerator()) {
        signature.append("*");
      }

      signature.append(info.getFunctionName());
    }
  }

  /**
   * Writes the head of an assigned function expression: object-literal scope gives "name:",
   * otherwise either the anchor and a dot or JSChangeUtil's variable prefix for the context
   * precedes "name = ". With anchor "this", name f and async set, the result is "this.f = async
   * function ".
   */
  protected static void appendFunctionExpression(@Nullable PsiElement context, JSFunctionSignatureInfo info, StringBuilder signature) {
    boolean isObjectScope = info.getScope() == JSFunctionSignatureInfo.Scope.JS_OBJECT;
    if (!isObjectScope) {
      if (info.getFunctionAnchor() != null) {
        signature.append(info.getFunctionAnchor()).append(".");
      } else {
        signature.append(JSChangeUtil.getVariablePrefix(context));
        signature.append(" ");
      }
    }
    signature.append(info.getFunctionName()).append(isObjectScope ? ":" : " = ");
    if (info.isAsync()) {
      signature.append("async ");
    }
    signature.append("function ");
    if (info.isGenerator()) {
      signature.append("*");
    }
  }

  protected void appendFunctionParameters(JSFunctionSignatureInfo info, StringBuilder signature) {
    signature.append("(");
    // Parameters are joined with a bare comma and no space.
    signature.append(StringUtil.join(info.getParameters(), this::getFunctionParameter, ","));
    signature.append(")");

  }

  protected @NotNull String getFunctionParameter(Couple<String> oneParam) {
    return oneParam.first;
  }

  protected void appendFunctionEnding(JSFunctionSignatureInfo info, StringBuilder signature) {
  }
}
