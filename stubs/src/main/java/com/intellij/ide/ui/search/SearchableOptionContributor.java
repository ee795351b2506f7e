// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.ui.search;

import org.jetbrains.annotations.NotNull;

public abstract class SearchableOptionContributor {
  public abstract void processOptions(@NotNull SearchableOptionProcessor processor);
}
