// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.javaee;

import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

public class ExternalResourceManager implements ModificationTracker {
  @NotNull
  public static ExternalResourceManager getInstance() {
    return ExternalResourceManagerEx.getInstanceEx();
  }

  @Override
  public long getModificationCount() {
    // Always 0 in this stub, so caches keyed on it never expire, unlike IntelliJ, which counts
    // mapping changes.
    return 0;
  }
}
