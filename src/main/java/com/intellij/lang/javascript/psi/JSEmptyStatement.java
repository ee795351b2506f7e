/*
 * Declares an empty statement kind, with no members beyond JSStatement.
 */
package com.intellij.lang.javascript.psi;

public interface JSEmptyStatement extends JSStatement {
}
