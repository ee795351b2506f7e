package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ComputedNameStub;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * A property name written as an expression in brackets.
 */
public interface ES6ComputedName extends JSElement, StubBasedPsiElement<ES6ComputedNameStub> {
  /**
   * Null when the brackets hold no expression. Both name getters below may be null when the
   * expression is neither a constant nor a reference.
   */
  @Nullable
  JSExpression getExpression();

  /**
   * The name if the expression gives a constant one, like a string literal.
   */
  @Nullable
  String getExpressionAsPropertyName();

  /**
   * The text of the expression if it is a reference, like [Symbol.iterator].
   */
  @Nullable
  String getExpressionAsReferenceName();
}
