/*
 * Checks that a JSLanguageServiceConsole drops output printed from another thread once its console
 * view is disposed. The view overrides dispose to print from a new thread and waits for that
 * thread. As a result, the late print runs during the console's own disposal on the event dispatch
 * thread.
 */
package com.intellij.lang.javascript.service.ui;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import example.HostExample;
import org.junit.jupiter.api.Test;

import java.awt.EventQueue;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JSLanguageServiceConsoleTest {
  @Test
  void aMessageThatAnotherThreadPrintsOnceTheViewIsDisposedIsDropped() throws Exception {
    Project project = HostExample.loaded().getProject();
    // A one-element array lets the view's dispose override reach the console, which is created
    // later inside the lambda.
    JSLanguageServiceConsole[] console = new JSLanguageServiceConsole[1];
    ConsoleViewImpl view = new ConsoleViewImpl(project, true) {
      @Override
      public void dispose() {
        super.dispose();
        Thread service = new Thread(() -> console[0].print("late"));
        service.start();
        try {
          // Joining makes the late print finish before dispose returns, so it has happened before
          // the text is read.
          service.join();
        }
        catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    };
    // invokeAndWait runs tool window registration, the print and disposal on the event dispatch
    // thread and blocks until they finish.
    EventQueue.invokeAndWait(() -> {
      ToolWindow toolWindow = ToolWindowManager.getInstance(project).registerToolWindow("Console", false, ToolWindowAnchor.BOTTOM, project, true);
      console[0] = new JSLanguageServiceConsole("a", toolWindow, view, new JSConsoleViewPanel(project, "help", null, view));
      console[0].print("early");
      console[0].dispose();
    });
    // Only the print made before disposal reaches the view.
    assertEquals("early", view.getText());
  }
}
