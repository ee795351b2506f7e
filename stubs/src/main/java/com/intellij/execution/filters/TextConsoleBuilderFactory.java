// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * The factory here is one static object that getInstance returns, not an application service
 * looked up as in IntelliJ.
 */
public class TextConsoleBuilderFactory {
  private static final TextConsoleBuilderFactory ourInstance = new TextConsoleBuilderFactory();

  @NotNull
  public static TextConsoleBuilderFactory getInstance() {
    return ourInstance;
  }

  @NotNull
  public TextConsoleBuilder createBuilder(@NotNull Project project) {
    return new TextConsoleBuilder() {
      private final List<Filter> myFilters = new ArrayList<>();
      private boolean myViewer;

      @NotNull
      @Override
      public ConsoleView getConsole() {
        ConsoleViewImpl console = new ConsoleViewImpl(project, myViewer);
        for (Filter filter : myFilters) {
          console.addMessageFilter(filter);
        }
        return console;
      }

      @Override
      public void addFilter(@NotNull Filter filter) {
        myFilters.add(filter);
      }

      @Override
      public void setViewer(boolean isViewer) {
        myViewer = isViewer;
      }
    };
  }
}
