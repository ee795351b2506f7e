// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * Where a search looks: a set of files ({@link GlobalSearchScope}) or of PSI elements
 * ({@link LocalSearchScope}).
 */
public abstract class SearchScope {
  @NotNull
  public String getDisplayName() {
    return "<unknown scope>";
  }

  public abstract boolean contains(@NotNull VirtualFile file);

  @NotNull
  public abstract SearchScope intersectWith(@NotNull SearchScope scope);

  @NotNull
  public abstract SearchScope union(@NotNull SearchScope scope);
}
