/*
 * Lists the kinds of named entity a JavaScript declaration can be.
 */
package com.intellij.lang.javascript.names;

public enum JSNamedEntityKind {
  Parameter,
  Field,
  Function,
  Variable,
  Accessor,
  Class,
  Interface,
  Enum
}
