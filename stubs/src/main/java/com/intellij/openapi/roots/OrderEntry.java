// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;

public interface OrderEntry {
  @NotNull
  String getPresentableName();

  boolean isValid();
}
