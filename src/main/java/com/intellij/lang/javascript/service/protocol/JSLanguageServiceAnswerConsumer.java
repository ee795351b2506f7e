package com.intellij.lang.javascript.service.protocol;

import com.intellij.util.Consumer;

/**
 * Gets the answer of the service to one request.
 */
@FunctionalInterface
public interface JSLanguageServiceAnswerConsumer extends Consumer<JSLanguageServiceAnswer> {
  /**
   * Takes the answer to the request it was sent with.
   */
  @Override
  void consume(JSLanguageServiceAnswer answer);
}
