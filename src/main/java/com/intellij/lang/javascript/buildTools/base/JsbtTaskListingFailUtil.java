/*
 * Shows and hides a run tool window tab that reports a failure to list a build tool's tasks.
 * showError looks for a tab already associated with the failure and brings it to the front.
 * Otherwise it builds a console, wraps it in a descriptor with a toolbar, shows it and records the
 * association so later lookups find it. hideError finds that same tab through the failure carried
 * by an exception and removes it. The console shows the build file, the error message, a settings
 * link, the command line and any captured output.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.filters.UrlFilter;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.execution.ui.actions.CloseAction;
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsbtTaskListingFailUtil {

  private JsbtTaskListingFailUtil() { }

  /**
   * The lookup goes through findDescriptor, so a second call for a failure that is already
   * associated brings its tab forward instead of opening a duplicate.
   */
  public static void showError(@NotNull Project project, @NotNull JsbtTaskListFetchFail fetchFail) {
    RunContentManager contentManager = ExecutionManager.getInstance(project).getContentManager();
    RunContentDescriptor existingDescriptor = findDescriptor(contentManager, fetchFail);
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    if (existingDescriptor != null) {
      contentManager.toFrontRunContent(executor, existingDescriptor);
    }
    else {
      RunContentDescriptor descriptor = createDescriptor(project, fetchFail, executor);
      contentManager.showRunContent(executor, descriptor);
      // The association is recorded after the tab is shown, and findDescriptor depends on it.
      // Without it, every showError call would open a new tab and hideError would never find one
      // to close.
      fetchFail.associateWith(descriptor);
    }
  }

  /**
   * Does nothing when the exception carries no failure, or when no open tab is associated with
   * that failure.
   */
  public static void hideError(@NotNull Project project, @NotNull JsbtTaskFetchException e) {
    JsbtTaskListFetchFail fetchFail = e.getFetchFail();
    if (fetchFail == null) {
      return;
    }
    RunContentManager contentManager = ExecutionManager.getInstance(project).getContentManager();
    RunContentDescriptor existingDescriptor = findDescriptor(contentManager, fetchFail);
    Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    if (existingDescriptor != null) {
      contentManager.removeRunContent(executor, existingDescriptor);
    }
  }

  /**
   * Builds the console and the descriptor first. A process that is still running is then attached,
   * so its further output reaches the console and ProcessTerminatedListener reports its exit when
   * it ends. The failure summary is printed last.
   */
  @NotNull
  private static RunContentDescriptor createDescriptor(@NotNull Project project,
                                                       @NotNull JsbtTaskListFetchFail taskListFailedData,
                                                       @NotNull Executor executor) {
    ConsoleView consoleView = createConsoleView(project);
    ProcessHandler processHandler = taskListFailedData.getProcessHandler();
    RunContentDescriptor descriptor = createDescriptor(project, executor, consoleView, processHandler, taskListFailedData);
    if (processHandler != null && !processHandler.isProcessTerminated()) {
      consoleView.attachToProcess(processHandler);
      ProcessTerminatedListener.attach(processHandler);
    }
    printFetchFail(project, consoleView, taskListFailedData);

    return descriptor;
  }

  /**
   * Fills the toolbar group in order: Stop if that action is registered, then the console's own
   * actions, then Close. Close is added last because it needs the descriptor built just before it.
   */
  private static RunContentDescriptor createDescriptor(@NotNull Project project,
                                                       @NotNull Executor executor,
                                                       @NotNull ConsoleView consoleView,
                                                       @Nullable ProcessHandler processHandler,
                                                       @NotNull JsbtTaskListFetchFail taskListFailedData) {
    DefaultActionGroup actions = new DefaultActionGroup();
    JPanel consoleComponent = createConsoleComponent(consoleView, actions);
    AnAction stop = ActionManager.getInstance().getAction("Stop");
    if (stop != null) {
      actions.add(stop);
    }

    actions.addAll(consoleView.createConsoleActions());
    RunContentDescriptor descriptor = new JsbtRunContentDescriptor(consoleView, processHandler, consoleComponent, taskListFailedData);
    actions.add(new CloseAction(executor, descriptor, project));
    return descriptor;
  }

  /**
   * Scans every run tab in order and returns the first one the failure reports as associated with
   * it, or null when there is none.
   */
  @Nullable
  private static RunContentDescriptor findDescriptor(@NotNull RunContentManager contentManager,
                                                     @NotNull JsbtTaskListFetchFail taskListFailedData) {
    for (RunContentDescriptor descriptor : contentManager.getAllDescriptors()) {
      if (taskListFailedData.isAssociatedWith(descriptor)) {
        return descriptor;
      }
    }
    return null;
  }

  private static void printFetchFail(@NotNull Project project,
                                     @NotNull ConsoleView consoleView,
                                     @NotNull JsbtTaskListFetchFail fetchFailed) {
    consoleView.print("Failed to list " + fetchFailed.getBuildToolName() + " tasks in ", ConsoleViewContentType.NORMAL_OUTPUT);
    VirtualFile buildfile = fetchFailed.getBuildfile();
    // A file that is no longer valid cannot be opened from a link, so its system-dependent path is
    // printed as plain text instead.
    if (buildfile.isValid()) {
      // print the build file path relative to the project as a hyperlink
      String relativePath = JsbtUtil.getRelativePath(project, buildfile);
      consoleView.printHyperlink(relativePath, new OpenFileHyperlinkInfo(project, buildfile, -1, -1));
    }
    else {
      String path = FileUtil.toSystemDependentName(fetchFailed.getBuildfile().getPath());
      consoleView.print(path, ConsoleViewContentType.NORMAL_OUTPUT);
    }
    consoleView.print(": ", ConsoleViewContentType.NORMAL_OUTPUT);

    consoleView.print(fetchFailed.getMessage() + "\n", ConsoleViewContentType.ERROR_OUTPUT);
    consoleView.print(" * ", ConsoleViewContentType.NORMAL_OUTPUT);
    consoleView.printHyperlink("Edit settings", createEditSettingsHyperlink(fetchFailed));
    consoleView.print("\n\n", ConsoleViewContentType.ERROR_OUTPUT);
    String commandLine = fetchFailed.getCommandLine().getCommandLineString();
    consoleView.print("$ ", ConsoleViewContentType.SYSTEM_OUTPUT);
    // The content size just before the command line is printed is the offset where that text
    // starts. The folding helper needs this offset to find the part to fold.
    int commandLineStartOffset = consoleView.getContentSize();
    consoleView.print(commandLine, ConsoleViewContentType.SYSTEM_OUTPUT);
    if (fetchFailed.getCommandLineFoldedText() != null) {
      JsbtUtil.foldMatchingTextAtOffset(consoleView, commandLineStartOffset, commandLine, fetchFailed.getCommandLineFoldedText());
    }
    consoleView.print("\n", ConsoleViewContentType.SYSTEM_OUTPUT);

    ProcessOutput processOutput = fetchFailed.getProcessOutput();
    if (processOutput != null) {
      String stdout = processOutput.getStdout();
      String stderr = processOutput.getStderr();
      consoleView.print(stdout, ConsoleViewContentType.NORMAL_OUTPUT);
      // A newline goes in only when both streams have text and stdout lacks a trailing one, so
      // stderr starts on its own line. For example, stdout "a" and stderr "b" print as "a",
      // newline, "b".
      if (!stdout.isEmpty() && !stderr.isEmpty() && !stdout.endsWith("\n")) {
        consoleView.print("\n", ConsoleViewContentType.NORMAL_OUTPUT);
      }
      consoleView.print(stderr, ConsoleViewContentType.ERROR_OUTPUT);
      ProcessHandler processHandler = fetchFailed.getProcessHandler();
      // When the process is absent or has already finished, no termination listener was attached,
      // so the exit code is printed here instead.
      if (processHandler == null || processHandler.isProcessTerminated()) {
        // no termination listener is attached in this case, so print the exit code here
        consoleView.print("\nProcess finished with exit code " + processOutput.getExitCode() + "\n",
                          ConsoleViewContentType.SYSTEM_OUTPUT);
      }
    }
  }

  /**
   * Clicking the link opens the failure's task-listing settings dialog for its build file, in the
   * project passed to navigate at click time.
   */
  @NotNull
  private static HyperlinkInfo createEditSettingsHyperlink(@NotNull JsbtTaskListFetchFail fetchFail) {
    return new HyperlinkInfo() {
      @Override
      public void navigate(Project project) {
        fetchFail.getService().showTaskListingSettingsDialog(project, fetchFail.getBuildfile());
      }
    };
  }

  /**
   * The console applies a Node console filter and a URL filter to everything printed to it.
   */
  @NotNull
  private static ConsoleView createConsoleView(@NotNull Project project) {
    TextConsoleBuilder builder = TextConsoleBuilderFactory.getInstance().createBuilder(project);
    builder.filters(new NodeConsoleAdditionalFilter(project, (String)null), new UrlFilter());
    return builder.getConsole();
  }

  @NotNull
  private static JPanel createConsoleComponent(@NotNull ConsoleView consoleView,
                                               @NotNull DefaultActionGroup actions) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(consoleView.getComponent(), BorderLayout.CENTER);
    // The false flag makes the toolbar vertical, and it is placed to the left of the console.
    ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar("JsbtConsole", actions, false);
    panel.add(actionToolbar.getComponent(), BorderLayout.WEST);
    return panel;
  }

  /**
   * The tab title names the build tool. The tab is marked as prohibiting content reuse, so a later
   * run does not take over and replace this error tab.
   */
  private static class JsbtRunContentDescriptor extends RunContentDescriptor {

    JsbtRunContentDescriptor(@NotNull ConsoleView view,
                             @Nullable ProcessHandler handler,
                             @NotNull JPanel component,
                             @NotNull JsbtTaskListFetchFail fetchFail) {
      super(view, handler, component, "Failed to list " + fetchFail.getBuildToolName() + " tasks", fetchFail.getIcon());
    }

    @Override
    public boolean isContentReuseProhibited() {
      return true;
    }
  }
}
