// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots.libraries;

import org.jetbrains.annotations.NotNull;

public class LibraryKind {
  private final String myKindId;

  public LibraryKind(@NotNull String kindId) {
    myKindId = kindId;
  }
}
