// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.ui.ExecutionConsole;
import com.intellij.execution.ui.RunContentDescriptor;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the run tab of a launch from its result.
 */
public class RunContentBuilder {
  private final ExecutionResult myExecutionResult;
  private final ExecutionEnvironment myEnvironment;

  public RunContentBuilder(@NotNull ExecutionResult executionResult, @NotNull ExecutionEnvironment environment) {
    myExecutionResult = executionResult;
    myEnvironment = environment;
  }

  /**
   * Ignores reuseContent, which the platform's builder uses to reuse an old tab.
   */
  @NotNull
  public RunContentDescriptor showRunContent(@Nullable RunContentDescriptor reuseContent) {
    ExecutionConsole console = myExecutionResult.getExecutionConsole();
    JComponent component = console != null ? console.getComponent() : new JPanel();
    return new RunContentDescriptor(console, myExecutionResult.getProcessHandler(), component,
                                    myEnvironment.getRunProfile().getName(), myEnvironment.getRunProfile().getIcon());
  }
}
