package com.intellij.lang.javascript.completion;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the keywords a keyword contributor finds suitable at the completion place.
 */
public interface KeywordCompletionConsumer {
  /**
   * @param priority    where the keywords go in the list
   * @param appendSpace whether inserting a keyword adds a space after it
   */
  void consume(@NotNull JSLookupPriority priority, boolean appendSpace, String... keywordNames);
}
