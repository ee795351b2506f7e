package com.intellij.lang.javascript.psi.types;

/**
 * Marks the built-in types (primitives, arrays, functions, any, null...) that need no substitution
 * and carry no generic parameters of their own.
 */
public interface JSUtilType {
}
