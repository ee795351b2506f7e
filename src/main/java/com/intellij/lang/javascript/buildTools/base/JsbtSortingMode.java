/*
 * Lists the two ways tasks can be ordered, each with a display label, and parses a stored constant
 * name back into a mode.
 */
package com.intellij.lang.javascript.buildTools.base;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum JsbtSortingMode {
  DEFINITION_ORDER("Definition order"),
  NAME("Name");

  private final String myDisplayName;

  JsbtSortingMode(@NotNull String displayName) {
    myDisplayName = displayName;
  }

  @NotNull
  public String getDisplayName() {
    return myDisplayName;
  }

  @NotNull
  public static JsbtSortingMode findByName(@Nullable String enumName, @NotNull JsbtSortingMode defaultMode) {
    try {
      // A null name, or one that matches no constant (case-sensitive) and makes valueOf throw,
      // falls back to defaultMode; for example, findByName("NAME", DEFINITION_ORDER) returns NAME.
      final JsbtSortingMode result = enumName != null ? valueOf(enumName) : null;
      if (result != null) {
        return result;
      }
    } catch (IllegalArgumentException ignored) {
    }
    return defaultMode;
  }
}
