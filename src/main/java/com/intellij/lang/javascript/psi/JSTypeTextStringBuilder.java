/*
 * Accumulates type text in a single StringBuilder and lets every type write itself. getResult and
 * toString both return the text gathered so far.
 */
package com.intellij.lang.javascript.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a type text into a string.
 */
public class JSTypeTextStringBuilder implements JSTypeTextBuilder {
  /**
   * Protected so that subclasses can write to or read the gathered text directly.
   */
  @NotNull
  protected final StringBuilder myStringBuilder = new StringBuilder();

  @Override
  @NotNull
  public JSTypeTextBuilder append(@Nullable String text) {
    // Null text is dropped instead of being appended as the characters null, which is what
    // StringBuilder would do.
    if (text != null) myStringBuilder.append(text);
    return this;
  }

  @Override
  public boolean startProcessType(@NotNull JSType type) {
    // Always true, so no type is ever skipped here. Subclasses may refuse some types.
    return true;
  }

  @Override
  public void endProcessType(@NotNull JSType type) {
  }

  @NotNull
  public String getResult() {
    return myStringBuilder.toString();
  }

  @Override
  public String toString() {
    return getResult();
  }
}
