package com.intellij.lang.javascript.inspections;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.psi.PsiElement;

/**
 * @see JSRecursiveWalkingElementVisitor
 */
public class JSRecursiveWalkingElementSkippingNestedFunctionsVisitor extends JSRecursiveWalkingElementVisitor {

  /**
   * Lambdas are skipped only if this option is TRUE.
   * Regular nested functions are skipped regardless of this option value.
   */
  protected boolean skipLambdas() {
    return false;
  }

  @Override
  public void visitElement(PsiElement element) {
    // Non-arrow functions are always skipped; arrow functions are also skipped when skipLambdas()
    // returns true.
    if (element instanceof JSFunction && (skipLambdas() || !((JSFunction)element).isArrowFunction())) return;
    // Only elements not skipped are walked into, so the contents of a skipped function are never
    // visited.
    super.visitElement(element);
  }
}
