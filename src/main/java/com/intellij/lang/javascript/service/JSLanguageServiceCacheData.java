package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a language service queue remembers between commands: the results of cacheable commands, and what the
 * service already knows, so that a command sends only what has changed.
 */
public interface JSLanguageServiceCacheData extends Disposable {
  /**
   * Null means no cached value, and the command then goes to the service. Entries are found by the
   * equality of the command.
   */
  @Nullable
  <T> T getValueFromCache(@NotNull JSLanguageServiceCacheableCommand input);

  <T> void putCacheValue(@NotNull JSLanguageServiceCacheableCommand input, @Nullable JSLanguageServiceAnswer answer, @Nullable T value);

  /**
   * @return the arguments to send with the command, or null if there is nothing to send
   */
  @Nullable
  JSLanguageServiceObject updateCacheAndGetServiceObject(@NotNull JSLanguageServiceCommand input);

  void clear();

  /**
   * Forgets everything once the queue of the cache is disposed.
   */
  @Override
  default void dispose() {
    // Disposing only clears, so an implementation needs nothing beyond clear to release what it
    // holds.
    clear();
  }
}
