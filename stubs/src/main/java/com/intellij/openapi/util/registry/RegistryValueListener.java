// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util.registry;

import org.jetbrains.annotations.NotNull;

/**
 * Only afterValueChanged exists here; the IDE's listener also has beforeValueChanged.
 */
public interface RegistryValueListener {
  void afterValueChanged(@NotNull RegistryValue value);

  class Adapter implements RegistryValueListener {
    @Override
    public void afterValueChanged(@NotNull RegistryValue value) {
    }
  }
}
