// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

import org.jetbrains.annotations.NotNull;

/**
 * Blocks that share an alignment start in the same column.
 */
public abstract class Alignment {
  @NotNull
  public static Alignment createAlignment() {
    return createAlignment(false);
  }

  @NotNull
  public static Alignment createAlignment(boolean allowBackwardShift) {
    return new Alignment() {
      @Override
      public String toString() {
        return "Alignment" + (allowBackwardShift ? " (backward shift allowed)" : "");
      }
    };
  }
}
