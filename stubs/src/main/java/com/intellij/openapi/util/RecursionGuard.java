// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * Stops endless recursion: a computation asked for a key that is already being computed on this thread
 * gives null instead.
 */
public final class RecursionGuard<Key> {
  private final String myId;
  private final ThreadLocal<Set<Object>> myInProgress = ThreadLocal.withInitial(HashSet::new);

  RecursionGuard(@NotNull String id) {
    myId = id;
  }

  @Nullable
  public <T> T doPreventingRecursion(@NotNull Key key, boolean memoize, @NotNull Computable<T> computation) {
    Set<Object> inProgress = myInProgress.get();
    if (!inProgress.add(key)) {
      return null;
    }
    try {
      return computation.compute();
    }
    finally {
      inProgress.remove(key);
    }
  }

  /**
   * Asks not to cache results computed while the key is on the stack; the stand-in caches nothing.
   */
  public void prohibitResultCaching(@NotNull Object since) {
  }

  @Override
  public String toString() {
    return "RecursionGuard(" + myId + ")";
  }
}
