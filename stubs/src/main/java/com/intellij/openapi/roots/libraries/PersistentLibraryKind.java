// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.roots.OrderRootType;
import org.jetbrains.annotations.NotNull;

public abstract class PersistentLibraryKind<P extends LibraryProperties> extends LibraryKind {
  public PersistentLibraryKind(@NotNull String kindId) {
    super(kindId);
  }

  @NotNull
  public abstract P createDefaultProperties();

  public OrderRootType @NotNull [] getAdditionalRootTypes() {
    return new OrderRootType[0];
  }
}
