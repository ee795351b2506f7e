// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots.libraries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LibraryTable {
  Library @NotNull [] getLibraries();

  @Nullable
  Library getLibraryByName(@NotNull String name);
}
