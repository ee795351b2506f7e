package com.intellij.lang.javascript.psi;

/**
 * A variable that lives in a class or a namespace rather than a function.
 */
public interface JSFieldVariable extends JSVariable {
}
