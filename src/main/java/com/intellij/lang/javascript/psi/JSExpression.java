package com.intellij.lang.javascript.psi;

import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayFactory;

public interface JSExpression extends JSElement {
  JSExpression[] EMPTY_ARRAY = new JSExpression[0];
  ArrayFactory<JSExpression> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new JSExpression[count];

  /**
   * Puts the other expression in place of this one and returns the expression now in the tree.
   */
  default JSExpression replace(JSExpression other) {
    // The PsiElement cast selects the inherited replace, since without it this method would call
    // itself. The result must be a JSExpression, or the cast throws.
    return (JSExpression)replace((PsiElement)other);
  }
}
