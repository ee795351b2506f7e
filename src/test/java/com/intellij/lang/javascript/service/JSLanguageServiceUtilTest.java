/*
 * Checks how awaiting a language-service answer behaves on and off the event dispatch thread, and
 * that the service tool window does not show its "not started" text after a console is replaced or
 * one of two consoles is closed. The tool-window checks run on the dispatch thread, create a
 * manager per window name, connect and disconnect plain process handlers, then read the empty text
 * of the window's first content tab.
 */
package com.intellij.lang.javascript.service;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.ide.errorTreeView.NewErrorTreeViewPanel;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.awt.EventQueue;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class JSLanguageServiceUtilTest {
  @Test
  void aServiceAnswerIsAwaitedOffTheDispatchThread() {
    // The answer completes about 200 ms later on another thread, so the call must actually wait
    // for it rather than return at once.
    CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> "checked", CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS));
    assertEquals("checked", JSLanguageServiceUtil.awaitFuture(answer));
  }

  @Test
  void theDispatchThreadIsNotBlockedOnAnAnswer() throws Exception {
    String[] awaited = {"not run"};
    // Even an already completed future yields null when awaited on the dispatch thread; the
    // sentinel "not run" being replaced by null shows the call ran and returned without the value.
    EventQueue.invokeAndWait(() -> awaited[0] = JSLanguageServiceUtil.awaitFuture(CompletableFuture.completedFuture("checked")));
    assertNull(awaited[0]);
  }

  @Test
  void aServiceWhoseConsoleWasReplacedOrAnotherClosedIsNotShownAsNotStarted() throws Exception {
    Project project = HostExample.loaded().getProject();
    String notStarted = JSBundle.message("javascript.language.service.tracking.is.not.started");
    EventQueue.invokeAndWait(() -> {
      JSLanguageServiceToolWindowManager replaced = new JSLanguageServiceToolWindowManager(project, "Replaced", "help", null);
      replaced.connectToProcessHandler("a", new PlainProcessHandler());
      // Connecting a second handler under the same key "a" replaces the first one's console.
      replaced.connectToProcessHandler("a", new PlainProcessHandler());
      assertNotEquals(notStarted, emptyText(project, "Replaced"));

      JSLanguageServiceToolWindowManager closed = new JSLanguageServiceToolWindowManager(project, "Closed", "help", null);
      closed.connectToProcessHandler("a", new PlainProcessHandler());
      closed.connectToProcessHandler("b", new PlainProcessHandler());
      // "a" is disconnected twice, the second time with the flag set, while "b" stays connected;
      // clearing the errors panel afterwards must still not bring back the "not started" text.
      closed.disconnectFromProcessHandler("a", false);
      closed.disconnectFromProcessHandler("a", true);
      closed.cleanErrorsPanel();
      assertNotEquals(notStarted, emptyText(project, "Closed"));
    });
  }

  /** The empty text of the tool window's current errors tab. */
  private static String emptyText(Project project, String toolWindow) {
    // Reads content index 0, so only the first tab is checked; the cast expects that tab's
    // component to be an error tree panel.
    return ((NewErrorTreeViewPanel)ToolWindowManager.getInstance(project).getToolWindow(toolWindow).getContentManager().getContents()[0].getComponent())
      .getEmptyText().getText();
  }

  /**
   * A process handler with no process behind it: destroying and detaching do nothing and it has no
   * input stream.
   */
  private static class PlainProcessHandler extends ProcessHandler {
    @Override protected void destroyProcessImpl() {}
    @Override protected void detachProcessImpl() {}
    @Override public boolean detachIsDefault() { return false; }
    @Override public OutputStream getProcessInput() { return null; }
  }
}
