// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.options.UnnamedConfigurable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfigurableWrapper {
  private ConfigurableWrapper() {
  }

  @Nullable
  public static <T extends UnnamedConfigurable> T wrapConfigurable(@NotNull ConfigurableEP<T> ep) {
    return ep.createConfigurable();
  }
}
