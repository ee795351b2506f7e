// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface NullableFactory<T> extends Factory<T> {
  @Override
  @Nullable
  T create();
}
