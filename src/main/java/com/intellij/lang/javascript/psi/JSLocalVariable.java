/*
 * A variable kind that adds nothing to JSVariable's members.
 */
package com.intellij.lang.javascript.psi;

public interface JSLocalVariable extends JSVariable {
}
