// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LibraryOrderEntry extends OrderEntry {
  @Nullable
  Library getLibrary();

  @Nullable
  String getLibraryName();

  @NotNull
  String getLibraryLevel();
}
