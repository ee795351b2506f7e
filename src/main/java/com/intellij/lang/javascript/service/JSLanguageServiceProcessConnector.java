/*
 * Forwards attach and detach of a language-service process handler to the tool window manager.
 * Each call is tagged with the console id given at construction, so the manager can route it to
 * that service's console.
 */
package com.intellij.lang.javascript.service;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;

import org.jetbrains.annotations.NotNull;

public class JSLanguageServiceProcessConnector implements JSLanguageServiceQueue.ProcessConnector {
  @NotNull private final String myConsoleId;
  @NotNull private final JSLanguageServiceToolWindowManager myManager;

  public JSLanguageServiceProcessConnector(@NotNull String consoleId, @NotNull JSLanguageServiceToolWindowManager manager) {
    myConsoleId = consoleId;
    myManager = manager;
  }

  @Override
  public void connectToProcessHandler(@NotNull ProcessHandler handler) {
    myManager.connectToProcessHandler(myConsoleId, handler);
  }

  @Override
  public void disconnectFromProcessHandler(boolean closeAssociatedConsoleView) {
    // The close flag is passed through unchanged; the manager decides what happens to the console
    // view.
    myManager.disconnectFromProcessHandler(myConsoleId, closeAssociatedConsoleView);
  }
}
