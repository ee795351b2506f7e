// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface NullableConsumer<T> extends Consumer<T> {
  @Override
  void consume(@Nullable T t);
}
