/*
 * Commands go to the JSLanguageServiceQueue returned by getProcess, either with a result processor
 * or without blocking. When getProcess returns null, the command is dropped, and the
 * result-returning variant returns null. Whether the service exists is read from the superclass's
 * executor field.
 */
package com.intellij.lang.javascript.service;

import com.intellij.lang.javascript.linter.LinterLanguageServiceClient;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceSimpleCommand;
import com.intellij.openapi.project.Project;

import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base JS Language service implementation.
 * Contains base methods for sending command to service.
 */
public abstract class JSLanguageServiceBase extends JSAsyncLanguageServiceBase implements LinterLanguageServiceClient {
  /**
   * The initializer calls createDefaultReporter during construction, before any subclass
   * constructor body runs. Being volatile, a reporter set on one thread is visible to readers on
   * other threads.
   */
  @NotNull
  protected volatile JSLanguageServiceQueue.ServiceInfoReporter myDefaultReporter = createDefaultReporter();

  public JSLanguageServiceBase(@NotNull Project project) {
    super(project);
  }

  public JSLanguageServiceBase(@NotNull Project project, @NotNull String consoleId) {
    super(project, consoleId);
  }

  @Nullable
  public final <T> Future<T> sendCommand(@NotNull JSLanguageServiceSimpleCommand command,
                                         @NotNull JSLanguageServiceCommandProcessor<T> processor) {
    JSLanguageServiceQueue process = getProcess();
    if (process == null) return null;

    return process.execute(command, processor);
  }

  public final void sendCommand(@NotNull JSLanguageServiceSimpleCommand command) {
    JSLanguageServiceQueue process = getProcess();
    if (process == null) return;

    process.executeNoBlocking(command, null);
  }

  @Override
  @Nullable
  protected abstract JSLanguageServiceQueue createLanguageServiceQueue();

  /**
   * Narrows the superclass's value to JSLanguageServiceQueue; the cast throws if it holds a
   * different kind of process.
   */
  @Override
  @Nullable
  protected JSLanguageServiceQueue getProcess() {
    return (JSLanguageServiceQueue)super.getProcess();
  }

  @Override
  protected JSLanguageServiceQueue getLSProcess() {
    return (JSLanguageServiceQueue)super.getLSProcess();
  }

  @Override
  public final boolean isServiceCreated() {
    return myExecutor != null;
  }

  @Override
  @Nullable
  public String getServiceCreationError() {
    // Reads the field once so the null check and the call use the same executor even if the field
    // changes in between.
    JSLanguageServiceExecutor executor = myExecutor;
    return executor == null ? null : executor.getStartErrorMessage();
  }

  @NotNull
  public final JSLanguageServiceQueue.ServiceInfoReporter getDefaultReporter() {
    return myDefaultReporter;
  }

  public final void setDefaultReporter(@NotNull JSLanguageServiceQueue.ServiceInfoReporter defaultReporter) {
    myDefaultReporter = defaultReporter;
  }
}
