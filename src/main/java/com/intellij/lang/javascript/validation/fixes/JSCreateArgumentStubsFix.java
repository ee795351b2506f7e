/*
 * Resolves the callee of the call to a function, fills each missing required parameter with a
 * default value for its type, and swaps the call's argument list for a freshly parsed one holding
 * the old and new argument texts. The call is kept through a smart pointer, and when it no longer
 * exists, or its callee is not a reference resolving to a function, the fix does nothing.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Passes the arguments a call is missing: for each required parameter without an argument, the
 * default value of its type.
 */
public class JSCreateArgumentStubsFix implements LocalQuickFix {
  /**
   * A smart pointer rather than the element, so the call can still be found after the file is
   * reparsed between creating and applying the fix.
   */
  @NotNull private final SmartPsiElementPointer<JSCallExpression> myCall;

  public JSCreateArgumentStubsFix(@NotNull JSCallExpression callExpression) {
    myCall = SmartPointerManager.getInstance(callExpression.getProject()).createSmartPsiElementPointer(callExpression);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return "Add missing arguments";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    final JSCallExpression call = myCall.getElement();
    if (call == null) return;
    final JSArgumentList argumentList = call.getArgumentList();
    final JSExpression methodExpression = call.getMethodExpression();
    // Only a callee that is a plain reference can be resolved here, so a call through another
    // expression, such as a parenthesized one, is left as it is.
    if (argumentList == null || !(methodExpression instanceof JSReferenceExpression)) return;
    final PsiElement resolved = ((JSReferenceExpression)methodExpression).resolve();
    if (!(resolved instanceof JSFunction)) return;

    final JSExpression[] arguments = argumentList.getArguments();
    final JSParameterListElement[] parameters = ((JSFunction)resolved).getParameters();
    final List<String> texts = new ArrayList<>();
    for (JSExpression argument : arguments) texts.add(argument.getText());
    // Starts at the first parameter that has no argument.
    for (int i = arguments.length; i < parameters.length; i++) {
      final JSParameterListElement parameter = parameters[i];
      // Filling stops at the first optional, rest or defaulted parameter, so no parameter after it
      // gets an argument either.
      if (parameter.isOptional() || parameter.isRest() || parameter.getInitializer() != null) break;
      texts.add(JSTypeUtils.defaultValueOfType(parameter.getJSType()));
    }
    // Nothing was added, e.g. when the call already has an argument for every parameter, so the
    // file is not touched.
    if (texts.size() == arguments.length) return;
    // A dummy call named f only serves to parse the texts in the call's context, e.g. g(1) against
    // g(a: number, b: string) becomes "f(1, <default for string>)".
    final JSCallExpression stub = (JSCallExpression)JSPsiElementFactory.createJSExpression("f(" + String.join(", ", texts) + ")", call);
    final JSArgumentList newList = stub.getArgumentList();
    // Only the argument list is replaced; the callee and everything around the call stay as they
    // were.
    if (newList != null) argumentList.replace(newList);
  }
}
