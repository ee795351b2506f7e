package com.intellij.lang.javascript.service;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the process of a language service.
 */
public interface JSLanguageServiceExecutor extends Disposable {

  /**
   * Once an executor is in ERROR_OR_TIMEOUT or DISPOSED, it is not revived. The service disposes
   * it and creates a new one.
   */
  enum State {
    /** the process is starting: commands wait until it is ready */
    STARTING,
    /** the process takes commands */
    STARTED,
    /** the process could not start, didn't get ready in time or has ended */
    ERROR_OR_TIMEOUT,
    /** the service is shut down */
    DISPOSED
  }

  @NotNull
  State getState();

  /**
   * @return false once the process has failed or the service is disposed
   */
  boolean isValid();

  /**
   * @return why the process could not start, if it could not
   */
  @Nullable
  String getStartErrorMessage();
}
