// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.options;

import org.jetbrains.annotations.Nullable;

public abstract class ConfigurableProvider {
  @Nullable
  public abstract Configurable createConfigurable();

  public boolean canCreateConfigurable() {
    return true;
  }
}
