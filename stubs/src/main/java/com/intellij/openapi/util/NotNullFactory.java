// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NotNullFactory<T> extends Factory<T> {
  @Override
  @NotNull
  T create();
}
