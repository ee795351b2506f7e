package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns the answer of a language service to a command into the result of the command.
 */
@FunctionalInterface
public interface JSLanguageServiceCommandProcessor<T> {
  /**
   * @param object the arguments the command was sent with
   */
  @Nullable
  T process(@NotNull JSLanguageServiceObject object, @NotNull JSLanguageServiceAnswer answer);
}
