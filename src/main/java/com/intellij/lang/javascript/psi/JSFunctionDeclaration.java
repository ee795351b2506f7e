/*
 * A function that stands as a statement, as declarations do.
 */
package com.intellij.lang.javascript.psi;

public interface JSFunctionDeclaration extends JSFunction, JSStatement {
}
