/*
 * A console panel with a vertical toolbar on its left and the console component filling the rest;
 * the caller's actions go in the toolbar's left group, and no close button is added.
 */
package com.intellij.lang.javascript.service.ui;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSConsoleViewPanel extends JPanel {
  public JSConsoleViewPanel(Project project,
                            String helpId,
                            @Nullable Runnable cleanAction,
                            @NotNull ConsoleView consoleView, @Nullable AnAction... actions) {
    setLayout(new BorderLayout());
    // The Clear All button runs the caller's cleanup first and then empties the console, so the
    // cleanup still sees the old output.
    Runnable cleanRunnable = () -> {
      if (cleanAction != null) cleanAction.run();
      consoleView.clear();
    };
    JPanel toolPanel =
    JSLanguageServiceActionPanelBuilder.createToolPanel(helpId, null, cleanRunnable, null, actions);
    add(toolPanel, BorderLayout.WEST);
    add(consoleView.getComponent(), BorderLayout.CENTER);
  }
}
