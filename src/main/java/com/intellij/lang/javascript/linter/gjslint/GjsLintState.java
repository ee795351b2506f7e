/*
 * Holds the two gjslint settings, the executable path and the flag file path, as an immutable
 * value. Equality, hashing and the text form all use both strings, so two states with the same
 * paths compare equal.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.linter.JSLinterState;
import org.jetbrains.annotations.NotNull;

/**
 * The settings of gjslint (the Closure Linter): where its executable is and, optionally, a file of its flags.
 */
public final class GjsLintState implements JSLinterState {
  @NotNull private final String myLinterExePath;
  @NotNull private final String myConfigFilePath;

  public GjsLintState(@NotNull String linterExePath, @NotNull String configFilePath) {
    myLinterExePath = linterExePath;
    myConfigFilePath = configFilePath;
  }

  @NotNull
  public String getLinterExePath() {
    return myLinterExePath;
  }

  @NotNull
  public String getConfigFilePath() {
    return myConfigFilePath;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GjsLintState state = (GjsLintState)o;
    return myLinterExePath.equals(state.myLinterExePath) && myConfigFilePath.equals(state.myConfigFilePath);
  }

  @Override
  public int hashCode() {
    // Combines both hashes so that it agrees with equals. For example, an exe hash of 1 and a
    // flag-file hash of 2 give 31 * 1 + 2 = 33.
    return 31 * myLinterExePath.hashCode() + myConfigFilePath.hashCode();
  }

  @Override
  public String toString() {
    return "gjslint=" + myLinterExePath + ", flagfile=" + myConfigFilePath;
  }
}
