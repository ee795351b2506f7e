/*
 * Marks the debugger statement as a statement with no members of its own.
 */
package com.intellij.lang.javascript.psi;

public interface JSDebuggerStatement extends JSStatement {
}
