/*
 * Names the constructs a type guard can be wrapped in.
 */
package com.intellij.lang.javascript.highlighting;

public enum TypeGuardSurroundKind {
  IfStatement,
  Ternary,
  And,
  Or, SwitchStatement,
}
