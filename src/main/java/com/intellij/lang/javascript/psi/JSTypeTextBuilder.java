package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the text of a type while the type writes it.
 */
public interface JSTypeTextBuilder {
  @NotNull
  JSTypeTextBuilder append(@Nullable String text);

  /**
   * Called before a type writes its text; false means the type is not written.
   */
  boolean startProcessType(@NotNull JSType type);

  void endProcessType(@NotNull JSType type);
}
