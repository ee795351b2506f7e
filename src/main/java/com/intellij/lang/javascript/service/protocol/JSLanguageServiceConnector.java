package com.intellij.lang.javascript.service.protocol;

import com.intellij.execution.process.ProcessHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts the process of a language service and waits until it is ready to take commands.
 */
public interface JSLanguageServiceConnector {
  /**
   * @return the handler of the started process, or null if it cannot be started (see {@link #getInitializeError()})
   */
  @Nullable
  ProcessHandler connect() throws Exception;

  /**
   * Waits until the started process reports it is ready.
   *
   * @return false if it reports an error or doesn't report anything in time
   */
  boolean awaitReadyNotification(@NotNull ProcessHandler processHandler) throws Exception;

  /**
   * @return why the service could not start, if it could not
   */
  @Nullable
  String getInitializeError();
}
