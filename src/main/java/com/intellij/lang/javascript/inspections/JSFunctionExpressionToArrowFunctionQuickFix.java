/*
 * Quick fix that rewrites the highlighted function expression as an arrow function. It first
 * points references to the function's own name at the element it is assigned to, then builds the
 * arrow and swaps it in. The arrow is put in parentheses when it is the qualifier of a member
 * access. Finally the replacement is reformatted.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.refactoring.util.JSFunctionsRefactoringUtil;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSFunctionExpressionToArrowFunctionQuickFix extends LocalQuickFixOnPsiElement implements HighPriorityAction {

  public JSFunctionExpressionToArrowFunctionQuickFix(JSFunctionExpression element) {
    super(element);
  }

  @Nls
  @NotNull
  public String getText() {
    return getFamilyName();
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("js.convert.to.arrow.function");
  }

  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    // The element given to the constructor is the function expression being fixed.
    JSFunctionExpression functionExpression = (JSFunctionExpression) startElement;
    // Must run before replacement, because the arrow loses the function's name and references to
    // it would no longer resolve.
    rebindInnerNameReferencesIfNeeded(functionExpression);
    JSFunctionExpression arrowFunction = JSFunctionsRefactoringUtil.createArrowFunction(functionExpression);

    // As a qualifier an arrow needs parentheses, e.g. function () {}.call(o) becomes (() =>
    // {}).call(o).
    boolean reference = functionExpression.getParent() instanceof JSReferenceExpression;
    JSExpression replaced = JSChangeUtil.replaceExpression(functionExpression, reference ? JSChangeUtil.wrapInParentheses(arrowFunction) : arrowFunction);
    JSRefactoringUtil.reformatElementWithoutBody(replaced, replaced);
  }

  /**
   * For const f = function g() { g(); }, each reference that resolves to the function is bound to
   * f, so the body calls f(); the walk always returns true, so every element is visited.
   */
  private static void rebindInnerNameReferencesIfNeeded(@NotNull JSFunctionExpression functionExpression) {
    JSQualifiedNamedElement assigned = functionExpression.getElementAssignedTo();
    if (assigned != null) {
      PsiTreeUtil.processElements(functionExpression, element -> {
        if (element instanceof JSReferenceExpression) {
          JSReferenceExpression referenceExpression = (JSReferenceExpression)element;
          if (referenceExpression.isReferenceTo(functionExpression)) {
            referenceExpression.bindToElement(assigned);
          }
        }
        return true;
      });
    }
  }
}
