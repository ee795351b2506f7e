// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import org.jetbrains.annotations.NotNull;

/**
 * A word to look for in a scope; each occurrence goes to the processor.
 */
public class PsiSearchRequest {
  @NotNull public final String word;
  @NotNull public final SearchScope searchScope;
  public final boolean caseSensitive;
  @NotNull public final RequestResultProcessor processor;

  PsiSearchRequest(@NotNull String word, @NotNull SearchScope searchScope, boolean caseSensitive, @NotNull RequestResultProcessor processor) {
    this.word = word;
    this.searchScope = searchScope;
    this.caseSensitive = caseSensitive;
    this.processor = processor;
  }
}
