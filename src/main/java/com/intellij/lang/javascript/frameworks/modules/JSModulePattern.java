package com.intellij.lang.javascript.frameworks.modules;

import org.jetbrains.annotations.NotNull;

/**
 * A pattern that module names are matched against, like the keys of tsconfig "paths" or of
 * webpack aliases; a {@code *} in it stands for any part of the name.
 */
public interface JSModulePattern {
  /**
   * The pattern as written, with any "*" left in place.
   */
  @NotNull
  String getPattern();

  /**
   * Whether a name only has to start with the pattern to match it, as with aliases that also map
   * the paths below them.
   */
  boolean canStartWith();
}
