// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

/**
 * Decides which names match the typed prefix.
 */
public abstract class PrefixMatcher {
  protected final String myPrefix;

  protected PrefixMatcher(@NotNull String prefix) {
    myPrefix = prefix;
  }

  @NotNull
  public String getPrefix() {
    return myPrefix;
  }

  public abstract boolean prefixMatches(@NotNull String name);

  /**
   * Whether any of the element's lookup strings matches.
   */
  public boolean prefixMatches(@NotNull LookupElement element) {
    for (String s : element.getAllLookupStrings()) {
      if (prefixMatches(s)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public abstract PrefixMatcher cloneWithPrefix(@NotNull String prefix);

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + myPrefix + ")";
  }
}
