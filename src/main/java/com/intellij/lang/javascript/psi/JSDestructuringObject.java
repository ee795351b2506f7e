/*
 * Declares an object destructuring pattern: it lists its properties and finds one by name, giving
 * null when none is found.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSDestructuringObject extends JSDestructuringContainer, JSExpression {
  @NotNull
  JSDestructuringProperty[] getProperties();

  @Nullable
  JSDestructuringProperty findProperty(@NotNull String name);
}
