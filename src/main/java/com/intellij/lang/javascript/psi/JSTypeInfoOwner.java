package com.intellij.lang.javascript.psi;

/**
 * An element whose type is computed and cached.
 */
public interface JSTypeInfoOwner extends JSTypeOwner {
}
