/*
 * A binary expression that also acts as a call-like expression.
 */
package com.intellij.lang.javascript.psi;

public interface JSPipeExpression extends JSBinaryExpression, JSCallLikeExpression {
}
