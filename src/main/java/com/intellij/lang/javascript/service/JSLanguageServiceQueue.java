/*
 * Contract for a disposable queue that sends commands to an external language service and delivers
 * the answers. Commands go through execute, which takes a processor and returns a
 * CompletableFuture, through executeWithCache for cacheable commands, or through
 * executeNoBlocking, which reports through callbacks instead of a future. Two nested callback
 * interfaces let the queue attach a process handler to a console and report the service name,
 * process text and errors per file.
 */
package com.intellij.lang.javascript.service;

import com.google.gson.Gson;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceObject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSLanguageServiceQueue extends JSLanguageServiceExecutor, Disposable {
  Logger LOGGER = Logger.getInstance("#com.intellij.lang.javascript.service.JSLanguageServiceQueue");
  /**
   * Shared Gson instance built by JSLanguageServiceUtil.createGson with a null argument.
   */
  Gson GSON = JSLanguageServiceUtil.createGson(null);
  Key<Boolean> GENERATED_FILE_MARKER = new Key<>("JS.Language.External.Compiler.Generated.File");

  void resetCaches();

  /**
   * May return null instead of a future.
   */
  @Nullable
  <T> CompletableFuture<T> executeWithCache(@NotNull JSLanguageServiceCacheableCommand command,
                                            @NotNull JSLanguageServiceCacheableCommandProcessor<? extends T> additionalProcessor);

  <T> CompletableFuture<T> execute(@NotNull JSLanguageServiceCommand command, @NotNull JSLanguageServiceCommandProcessor<T> processor);

  /**
   * Both callbacks are nullable; one receives result objects and the other the answer that ends
   * the command.
   */
  void executeNoBlocking(@NotNull JSLanguageServiceCommand command,
                         @Nullable Consumer<? super JSLanguageServiceAnswer> endOfCommandHandler,
                         @Nullable Consumer<? super JSLanguageServiceObject> resultProcessor);

  /**
   * Overload taking a single callback for the answer.
   */
  void executeNoBlocking(@NotNull JSLanguageServiceCommand command,
                         @Nullable Consumer<? super JSLanguageServiceAnswer> resultProcessor);

  interface ProcessConnector {
    void connectToProcessHandler(@NotNull ProcessHandler handler);

    void disconnectFromProcessHandler(boolean closeAssociatedConsoleView);
  }

  interface ServiceInfoReporter {
    @NotNull String getServiceName();

    void logError(@NotNull String errorText);

    void setProcess(@Nullable final String processText);

    void logCurrentErrors(@NotNull VirtualFile virtualFile, @NotNull List<JSAnnotationError> errors);
  }
}
