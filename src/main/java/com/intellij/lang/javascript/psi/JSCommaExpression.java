/*
 * Marks the comma operator as a kind of binary expression.
 */
package com.intellij.lang.javascript.psi;

public interface JSCommaExpression extends JSBinaryExpression {
}
