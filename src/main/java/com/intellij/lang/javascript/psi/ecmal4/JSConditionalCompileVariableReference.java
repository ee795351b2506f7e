package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;

import org.jetbrains.annotations.Nullable;

/**
 * A reference to a conditional compilation constant, like CONFIG::debug.
 */
public interface JSConditionalCompileVariableReference extends JSElement {
  /**
   * The reference expression that names the constant; may be null.
   */
  @Nullable
  JSReferenceExpression getExpression();
}
