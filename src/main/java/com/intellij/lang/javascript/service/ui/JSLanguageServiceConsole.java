/*
 * Owns one console tab in a tool window: the constructor wraps the given panel in a content that
 * cannot be closed and adds it to the tool window. Messages are printed as error output until
 * dispose, which removes the tab and disposes the console view once.
 */
package com.intellij.lang.javascript.service.ui;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.impl.ContentImpl;

import org.jetbrains.annotations.NotNull;

public final class JSLanguageServiceConsole implements Disposable{
  @NotNull private final ContentImpl myConsoleContent;
  @NotNull private final ConsoleView myConsoleView;
  @NotNull private final ToolWindow myToolWindow;

  /**
   * Volatile because print reads it without the lock that dispose holds.
   */
  private volatile boolean myDisposed;

  JSLanguageServiceConsole(@NotNull String consoleId,
                           @NotNull ToolWindow toolWindow,
                                       @NotNull ConsoleViewImpl console,
                                       @NotNull JSConsoleViewPanel panel) {
    myDisposed = false;
    myConsoleContent = new ContentImpl(panel, consoleId, false);
    // Because the user cannot close the tab, dispose is the only code shown that removes it.
    myConsoleContent.setCloseable(false);
    myConsoleView = console;
    myToolWindow = toolWindow;
    myToolWindow.getContentManager().addContent(myConsoleContent);
  }

  public void print(@NotNull String message) {
    // Messages that arrive after dispose are dropped instead of reaching a disposed view.
    if(!myDisposed) {
      myConsoleView.print(message, ConsoleViewContentType.ERROR_OUTPUT);
    }
  }

  @Override
  public synchronized void dispose() {
    if (myDisposed) {
      return;
    }
    // Set first, so print drops messages from here on and a second dispose call returns early and
    // never disposes twice, even when disposing below fails.
    myDisposed = true;
    // A disposed tool window's content manager is not used, so the content is disposed directly;
    // otherwise removeContent with true removes the tab and disposes the content.
    if (myToolWindow.isDisposed()) {
      Disposer.dispose(myConsoleContent);
    } else {
      myToolWindow.getContentManager().removeContent(myConsoleContent, true);
    }
    Disposer.dispose(myConsoleView);
  }
}
