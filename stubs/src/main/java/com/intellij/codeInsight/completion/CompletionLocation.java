// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import org.jetbrains.annotations.NotNull;

/**
 * Where an item was completed, for completion statistics.
 */
public class CompletionLocation {
  private final CompletionParameters myParameters;

  public CompletionLocation(@NotNull CompletionParameters parameters) {
    myParameters = parameters;
  }
}
