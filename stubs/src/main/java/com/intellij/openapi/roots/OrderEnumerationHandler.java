// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public abstract class OrderEnumerationHandler {
  public abstract static class Factory {
    public abstract boolean isApplicable(@NotNull Module module);

    @NotNull
    public abstract OrderEnumerationHandler createHandler(@NotNull Module module);
  }

  public boolean addCustomRootsForLibrary(@NotNull OrderEntry forOrderEntry, @NotNull OrderRootType type, @NotNull Collection<String> urls) {
    return false;
  }
}
