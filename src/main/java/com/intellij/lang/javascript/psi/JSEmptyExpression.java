/*
 * Declares an empty expression kind, with no members beyond JSExpression.
 */
package com.intellij.lang.javascript.psi;

public interface JSEmptyExpression extends JSExpression {
}
