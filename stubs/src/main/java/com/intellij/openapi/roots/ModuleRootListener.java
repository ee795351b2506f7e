// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

public interface ModuleRootListener extends EventListener {
  default void rootsChanged(@NotNull ModuleRootEvent event) {
  }
}
