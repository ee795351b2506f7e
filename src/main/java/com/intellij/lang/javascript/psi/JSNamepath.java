package com.intellij.lang.javascript.psi;

/**
 * A name as written in doc comments, where the parts may be joined by other characters than dots.
 */
public interface JSNamepath extends JSQualifiedName {
}
