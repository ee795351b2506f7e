// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.patterns.compiler;

import com.intellij.patterns.ElementPattern;
import org.jetbrains.annotations.NotNull;

/**
 * Turns the text form of a pattern into a pattern.
 */
@FunctionalInterface
public interface PatternCompiler<T> {
  @NotNull
  ElementPattern<T> createElementPattern(@NotNull String text, @NotNull String displayName);
}
