// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface NullableFunction<Param, Result> extends Function<Param, Result> {
  @Override
  @Nullable
  Result fun(Param param);
}
