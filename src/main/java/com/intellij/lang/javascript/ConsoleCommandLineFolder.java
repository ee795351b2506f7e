package com.intellij.lang.javascript;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Folds the long command line that a console prints first into a short text made of the parts the
 * user would have typed, e.g. "npm run build" in place of the interpreter and script paths.
 */
public class ConsoleCommandLineFolder {
  /**
   * Texts are kept in the order added and joined with single spaces. For example, "npm", "run" and
   * "build" become "npm run build".
   */
  private final List<String> myPlaceholderTexts = new ArrayList<>();

  public ConsoleCommandLineFolder() {
  }

  public ConsoleCommandLineFolder(@NotNull String firstPlaceholderText) {
    addPlaceholderText(firstPlaceholderText);
  }

  public void addPlaceholderText(@NotNull String placeholderText) {
    myPlaceholderTexts.add(placeholderText);
  }

  public void addPlaceholderTexts(@NotNull String... placeholderTexts) {
    // Calling this with no texts adds nothing.
    Collections.addAll(myPlaceholderTexts, placeholderTexts);
  }

  public void addPlaceholderTexts(@NotNull Collection<String> placeholderTexts) {
    myPlaceholderTexts.addAll(placeholderTexts);
  }

  /**
   * Adds the parameter last added to the command line, as it stands there.
   */
  public void addLastParameterFrom(@NotNull GeneralCommandLine commandLine) {
    List<String> parameters = commandLine.getParametersList().getList();
    if (!parameters.isEmpty()) {
      // Only the final parameter is taken. A command line with no parameters adds nothing.
      addPlaceholderText(parameters.get(parameters.size() - 1));
    }
  }

  /**
   * Folds the command line once the console shows it; without placeholder texts nothing is folded.
   */
  public void foldCommandLine(@NotNull ConsoleView console, @NotNull ProcessHandler processHandler) {
    // With no texts, the console is left as it is.
    if (myPlaceholderTexts.isEmpty()) return;
    // Each text becomes one word of the folded line, so a text with spaces stays whole between its
    // neighbours.
    JsbtUtil.foldCommandLine(console, processHandler, String.join(" ", myPlaceholderTexts));
  }
}
