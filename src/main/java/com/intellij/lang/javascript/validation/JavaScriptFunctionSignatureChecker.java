/*
 * Intercepts the common handling of a resolved callee. When the call matches the class rule, it
 * registers the problem and returns false without asking the superclass. Every other resolve
 * result goes on to the superclass unchanged.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Signature checks of the JavaScript dialects other than TypeScript: on top of the common checks, a
 * class called like a function is reported, since a class constructor throws unless called with
 * "new".
 */
public abstract class JavaScriptFunctionSignatureChecker extends JSFunctionSignatureChecker {
  public JavaScriptFunctionSignatureChecker(@NotNull JSTypeChecker typeChecker) {
    super(typeChecker);
  }

  @Override
  protected boolean processMethodExpressionResolveResult(JSCallExpression callExpression,
                                                         JSReferenceExpression methodExpression,
                                                         PsiElement resolveResult,
                                                         JSType type) {
    // Each condition exempts one case: a construction with new, a super(...) call, an interface,
    // code that is not ES6, and ActionScript. For example, with class Foo {} in ES6, Foo() is
    // reported but new Foo() is not.
    if (resolveResult instanceof JSClass &&
        !(callExpression instanceof JSNewExpression) &&
        !(methodExpression.getQualifier() instanceof JSSuperExpression) &&
        !((JSClass)resolveResult).isInterface() &&
        DialectDetector.isES6(callExpression) && !DialectDetector.isActionScript(callExpression)) {
      // For Foo() the message reads: Class constructor Foo cannot be invoked without 'new'.
      registerProblem(callExpression, "Class constructor " + ((JSClass)resolveResult).getName() + " cannot be invoked without 'new'");
      // Returns before the superclass call, so the common handling never runs for this resolve
      // result.
      return false;
    }
    return super.processMethodExpressionResolveResult(callExpression, methodExpression, resolveResult, type);
  }
}
