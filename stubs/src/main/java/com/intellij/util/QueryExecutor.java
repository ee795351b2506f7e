// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

public interface QueryExecutor<Result, Param> {
  /**
   * Feeds the results to the consumer; false when the consumer stopped the search.
   */
  boolean execute(@NotNull Param queryParameters, @NotNull Processor<? super Result> consumer);
}
