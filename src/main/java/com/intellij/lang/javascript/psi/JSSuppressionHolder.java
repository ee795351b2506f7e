package com.intellij.lang.javascript.psi;

/**
 * An element whose inspections may be suppressed by a comment before it.
 */
public interface JSSuppressionHolder extends JSElement {
}
