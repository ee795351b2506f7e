/*
 * Starts a gulp run as a Node.js process and shows its output in a console with link filters.
 * execute() builds the command line from the run settings, starts a process handler, adds
 * listeners and returns the console and handler together. Later, foldCommandLine() lets the
 * console show the long node command line printed at the top as a short "gulp tasks args" text.
 * The environment, settings and gulp package are fixed at construction and read by every step.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.BaseOSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter;
import com.intellij.javascript.nodejs.NodeStackTraceFilter;
import com.intellij.javascript.nodejs.debug.NodeLocalDebugRunProfileState;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.TypeScriptErrorConsoleFilter;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.gulp.GulpUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.webcore.util.CommandLineUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpRunProfileState implements RunProfileState, NodeLocalDebugRunProfileState {

  private final ExecutionEnvironment myEnvironment;
  /**
   * Supplies the interpreter, environment data, gulpfile path, node options, tasks and extra
   * arguments.
   */
  private final GulpRunSettings myRunSettings;
  /**
   * Used only to locate the gulp bin script that node runs.
   */
  private final NodePackage myGulpPackage;

  public GulpRunProfileState(@NotNull ExecutionEnvironment environment, @NotNull GulpRunSettings runSettings, @NotNull NodePackage gulpPackage) {
    myEnvironment = environment;
    myRunSettings = runSettings;
    myGulpPackage = gulpPackage;
  }

  @NotNull
  @Override
  public ExecutionResult execute(int debugPort) throws ExecutionException {
    Project project = myEnvironment.getProject();
    NodeJsInterpreter interpreter = myRunSettings.getInterpreterRef().resolveNotNull(project);
    GeneralCommandLine commandLine = createCommandLine(interpreter, debugPort);
    ProcessHandler processHandler = NodeCommandLineUtil.createProcessHandler(commandLine, true);
    installWatchFsSynchronizer(processHandler);
    ProcessTerminatedListener.attach(processHandler);
    ConsoleView console = createConsole(processHandler, commandLine.getWorkDirectory());
    console.attachToProcess(processHandler);
    return new DefaultExecutionResult(console, processHandler);
  }

  /**
   * Registers a GulpWatchTaskListener on the handler; execute() calls this right after the handler
   * is created.
   */
  private static void installWatchFsSynchronizer(@NotNull ProcessHandler processHandler) {
    processHandler.addProcessListener(new GulpWatchTaskListener());
  }

  @NotNull
  private ConsoleView createConsole(@NotNull ProcessHandler processHandler, @Nullable File cwd) {
    Project project = myEnvironment.getProject();
    ConsoleView consoleView = NodeCommandLineUtil.createConsole(processHandler, project, false);
    consoleView.addMessageFilter(new NodeStackTraceFilter(project, cwd));
    consoleView.addMessageFilter(new NodeConsoleAdditionalFilter(project, cwd));
    consoleView.addMessageFilter(new GulpFilter(project));
    consoleView.addMessageFilter(new TypeScriptErrorConsoleFilter(project, cwd));
    return consoleView;
  }

  @NotNull
  private GeneralCommandLine createCommandLine(@NotNull NodeJsInterpreter interpreter, int debugPort) throws ExecutionException {
    GeneralCommandLine commandLine = NodeCommandLineUtil.createCommandLine();
    commandLine.withCharset(StandardCharsets.UTF_8);
    myRunSettings.getEnvData().configureCommandLine(commandLine, true);
    // The working directory is the gulpfile's folder, e.g. /proj/web/gulpfile.js gives /proj/web.
    CommandLineUtil.setWorkingDirectory(commandLine, new File(myRunSettings.getGulpfilePath()).getParentFile(), false);

    // Node options are trimmed and split into separate arguments, then added with the debug port
    // before the gulp script.
    List<String> nodeOptionList = ParametersListUtil.parse(myRunSettings.getNodeOptions().trim());
    try {
      NodeCommandLineUtil.addNodeOptionsForDebugging(commandLine, nodeOptionList, debugPort, true, interpreter, true);
    }
    catch (ExecutionException e) {
      // A failure here is rethrown as is, so the ExecutionException and its message reach the
      // normal run-error report.
      throw e;
    }

    // Resulting order is node options, gulp script, --color, --gulpfile path, tasks, then extra
    // arguments; tasks [build, test] with arguments "--prod" give "... gulp.js --color --gulpfile
    // /proj/gulpfile.js build test --prod".
    commandLine.addParameter(GulpUtil.getGulpBinFile(myGulpPackage).getAbsolutePath());
    commandLine.addParameter("--color");
    commandLine.addParameter("--gulpfile");
    commandLine.addParameter(myRunSettings.getGulpfilePath());
    commandLine.addParameters(myRunSettings.getTasks());
    String arguments = myRunSettings.getArguments().trim();
    // Blank arguments add nothing, so no empty parameter reaches gulp.
    if (StringUtil.isNotEmpty(arguments)) {
      commandLine.addParameters(ParametersList.parse(arguments));
    }

    // Runs after every parameter is in place, so the interpreter-specific configurator sees the
    // finished command line.
    NodeCommandLineConfigurator.find(interpreter).configure(commandLine);

    return commandLine;
  }

  @Override
  public void foldCommandLine(@NotNull final ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    // Folding needs the handler's command line text, so other handler types get no folding.
    final BaseOSProcessHandler osProcessHandler = ObjectUtils.tryCast(processHandler, BaseOSProcessHandler.class);
    if (osProcessHandler != null) {
      // Builds the short form from the same tasks and arguments as the real command; join quotes
      // any item that needs it.
      final List<String> args = ContainerUtil.newArrayList("gulp");
      args.addAll(myRunSettings.getTasks());
      final String arguments = myRunSettings.getArguments().trim();

      if (StringUtil.isNotEmpty(arguments)) {
        args.addAll(ParametersListUtil.parse(arguments));
      }

      doFoldCommandLine(consoleView, osProcessHandler, ParametersListUtil.join(args));
    }
  }

  // Folds the full command line printed at the start of the console into the short gulp form,
  // waiting for the process start if it has not been reported yet.
  private static void doFoldCommandLine(@NotNull final ConsoleView consoleView,
                                        @NotNull final BaseOSProcessHandler processHandler,
                                        @NotNull final String foldedCommandLineText)
  {
    // With no command line text there is nothing to match, so nothing is folded.
    final String commandLine = processHandler.getCommandLine();

    if (commandLine != null) {
      // The text is folded at offset 0 at once if the start was already reported, else on the
      // start event.
      if (processHandler.isStartNotified()) {
        JsbtUtil.foldMatchingTextAtOffset(consoleView, 0, commandLine, foldedCommandLineText);
      }
      else {
        processHandler.addProcessListener(new ProcessAdapter() {
          @Override
          public void startNotified(@NotNull ProcessEvent event) {
            // The listener removes itself first, so the fold happens once.
            processHandler.removeProcessListener(this);
            JsbtUtil.foldMatchingTextAtOffset(consoleView, 0, commandLine, foldedCommandLineText);
          }
        });
      }
    }
  }
}
