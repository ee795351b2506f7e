/*
 * A throw written as a prefix expression and marked as an exit point of its function.
 */
package com.intellij.lang.javascript.psi;

public interface JSThrowExpression extends JSPrefixExpression, JSFunctionExitPoint {
}
