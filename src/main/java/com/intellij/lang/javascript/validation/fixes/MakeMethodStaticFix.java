/*
 * Finds the function the problem lies in, climbing past function expressions to the enclosing
 * declared function, and turns on its static modifier through JSAttributeListWrapper, as
 * JSInsertModifierFix does for any modifier.
 */
package com.intellij.lang.javascript.validation.fixes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Makes static the method the problem is reported in, e.g. for a static member used from it.
 */
public class MakeMethodStaticFix implements LocalQuickFix {
  @NotNull
  @Override
  public String getFamilyName() {
    return "Make method static";
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    JSFunction function = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), JSFunction.class);
    // A function expression, such as a callback passed inside the method, is skipped so the
    // modifier lands on the method that holds it.
    while (function instanceof JSFunctionExpression) {
      function = PsiTreeUtil.getParentOfType(function, JSFunction.class);
    }
    // No enclosing function other than expressions means there is no method to change.
    if (function == null) return;
    final JSAttributeListWrapper wrapper = new JSAttributeListWrapper(function);
    wrapper.overrideModifier(JSAttributeList.ModifierType.STATIC, true);
    wrapper.applyTo(function);
  }
}
