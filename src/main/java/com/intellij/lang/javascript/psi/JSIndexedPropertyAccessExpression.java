/*
 * An indexed access such as a[i], whose index expression may be null.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSIndexedPropertyAccessExpression extends JSQualifiedExpression {
  @Nullable
  JSExpression getIndexExpression();
}
