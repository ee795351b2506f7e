package com.intellij.lang.javascript.linter;

import org.jetbrains.annotations.Nullable;

/**
 * A language service a linter runs in, as far as waiting for its answers is concerned: whether its process could
 * be started.
 */
public interface LinterLanguageServiceClient {
  boolean isServiceCreated();

  /**
   * The reason the service could not be created. It may be null, so callers need text of their own
   * to fall back on.
   */
  @Nullable
  String getServiceCreationError();
}
