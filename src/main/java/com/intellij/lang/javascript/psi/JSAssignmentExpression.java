/*
 * An assignment: a binary expression whose definition expression may be null.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSAssignmentExpression extends JSBinaryExpression {
  @Nullable
  JSDefinitionExpression getDefinitionExpression();
}
