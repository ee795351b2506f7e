// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * Results found on request: {@link #forEach(Processor)} feeds them to a processor until it returns false.
 */
public interface Query<Result> extends Iterable<Result> {
  boolean forEach(@NotNull Processor<? super Result> consumer);

  @NotNull
  Collection<Result> findAll();

  @Nullable
  Result findFirst();

  default Result @NotNull [] toArray(Result @NotNull [] a) {
    return findAll().toArray(a);
  }
}
