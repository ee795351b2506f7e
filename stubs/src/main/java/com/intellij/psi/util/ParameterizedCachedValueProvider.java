// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.util;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ParameterizedCachedValueProvider<T, P> {
  @Nullable
  CachedValueProvider.Result<T> compute(P param);
}
