package com.intellij.lang.javascript.psi.types;

/**
 * Whether a symbol or a namespace is reached through its constructor (static side), through an
 * instance, or either.
 */
public enum JSContext {
  STATIC,
  INSTANCE,
  UNKNOWN
}
