package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

/**
 * An expression with a qualifier: a member access or an indexed access.
 */
public interface JSQualifiedExpression extends JSExpression {
  /**
   * The part before the dot or bracket, e.g. a in a.b; null when there is none.
   */
  @Nullable
  JSExpression getQualifier();
}
