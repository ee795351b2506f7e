// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots.libraries;

import org.jetbrains.annotations.Nullable;

public interface Library {
  @Nullable
  String getName();
}
