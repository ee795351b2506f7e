// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RecursionManager {
  private static final Map<String, RecursionGuard<?>> ourGuards = new ConcurrentHashMap<>();
  private static final RecursionGuard<Object> ourCommonGuard = createGuard("RecursionManager.common");

  private RecursionManager() {
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public static <Key> RecursionGuard<Key> createGuard(@NonNls @NotNull String id) {
    return (RecursionGuard<Key>)ourGuards.computeIfAbsent(id, RecursionGuard::new);
  }

  @Nullable
  public static <T> T doPreventingRecursion(@NotNull Object key, boolean memoize, @NotNull Computable<T> computation) {
    // The memoize flag has no effect here. The IDE may reuse results inside the outer computation,
    // but this guard never does.
    return ourCommonGuard.doPreventingRecursion(key, memoize, computation);
  }
}
