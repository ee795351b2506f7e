package com.intellij.lang.javascript.psi;

/**
 * A scope that code runs in: a file, a function, an embedded fragment.
 */
public interface JSExecutionScope extends JSElement {
}
