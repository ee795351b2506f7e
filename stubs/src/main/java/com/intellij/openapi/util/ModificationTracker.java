// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

public interface ModificationTracker {
  long getModificationCount();

  ModificationTracker NEVER_CHANGED = () -> 0;
}
