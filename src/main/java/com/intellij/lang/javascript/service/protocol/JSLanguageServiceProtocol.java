package com.intellij.lang.javascript.service.protocol;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How the commands of a started language service are sent and answered.
 */
public interface JSLanguageServiceProtocol extends JSLanguageServiceConnector, Disposable {
  /**
   * Sends a command with its arguments.
   *
   * @param resultConsumer gets the answer, if an answer is expected
   * @return a token that {@link #cancelCommand} takes to drop the answer
   */
  Object sendCommand(@NotNull JSLanguageServiceCommand command,
                     @NotNull JSLanguageServiceObject data,
                     @Nullable JSLanguageServiceAnswerConsumer resultConsumer) throws Exception;

  /**
   * Drops the answer of a command sent before; the token is what {@link #sendCommand} returned.
   */
  void cancelCommand(@Nullable Object cancellationToken);

  /**
   * Releases what the protocol holds once its queue is disposed.
   */
  @Override
  default void dispose() {
  }
}
