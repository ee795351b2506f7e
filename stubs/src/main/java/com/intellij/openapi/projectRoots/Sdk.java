// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.projectRoots;

import org.jetbrains.annotations.NotNull;

public interface Sdk {
  @NotNull
  String getName();
}
