// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

/**
 * Shares equal pieces of text between tree nodes.
 */
public interface CharTable {
  @NotNull
  CharSequence intern(@NotNull CharSequence text);

  @NotNull
  CharSequence intern(@NotNull CharSequence baseText, int startOffset, int endOffset);
}
