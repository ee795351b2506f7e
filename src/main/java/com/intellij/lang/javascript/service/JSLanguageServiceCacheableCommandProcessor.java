package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the answer to a cacheable command into its result, and a result found in the cache into the result of
 * the command.
 */
public interface JSLanguageServiceCacheableCommandProcessor<T> {
  /**
   * Called with a fresh answer from the service. The returned value is what the cache may store.
   */
  @Nullable
  T process(@NotNull JSLanguageServiceCacheableCommand command,
            @NotNull JSLanguageServiceObject object,
            @NotNull JSLanguageServiceAnswer answer);

  /**
   * Called instead of process when the cache holds a result for an equal command.
   */
  @Nullable
  T processFromCache(@NotNull JSLanguageServiceCacheableCommand command, @NotNull T result);
}
