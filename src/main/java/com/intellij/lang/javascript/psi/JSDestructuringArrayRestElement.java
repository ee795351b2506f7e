/*
 * Declares the rest element of an array pattern, giving its nullable variable.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.Nullable;

public interface JSDestructuringArrayRestElement extends JSElement {
  @Nullable
  JSVariable getVariable();
}
