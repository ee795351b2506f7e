/*
 * Runs the Gruntfile's tasks under a Node.js interpreter and shows the process in an IDE console.
 * execute resolves the interpreter and builds the command line: Node options with the debug port,
 * the grunt-cli main file, --gruntfile, the user arguments, then the tasks. It then creates the
 * process handler and attaches beep support, exit reporting, an optional watch-task listener and a
 * console with Node and TypeScript output filters. Last, the long command line echoed at the start
 * of the console is folded into a short "grunt ..." text.
 */
package com.intellij.lang.javascript.buildTools.grunt.rc;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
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
import com.intellij.lang.javascript.buildTools.TypeScriptErrorConsoleFilter;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.grunt.GruntCoreTask;
import com.intellij.lang.javascript.buildTools.grunt.GruntTargetTask;
import com.intellij.lang.javascript.buildTools.grunt.GruntTask;
import com.intellij.lang.javascript.buildTools.grunt.GruntTaskStructureUtil;
import com.intellij.lang.javascript.buildTools.grunt.GruntfileManager;
import com.intellij.lang.javascript.buildTools.grunt.GruntfileStructure;
import com.intellij.lang.javascript.buildTools.grunt.execution.GruntWatchTaskListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.CatchingConsumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.LocalFileFinder;

public class GruntRunProfileState implements NodeLocalDebugRunProfileState {
  /**
   * Matched as a substring against core task names found in the Gruntfile structure, but only
   * exactly or as a "watch:" prefix against the requested names themselves.
   */
  private static final String WATCH_TASK_NAME = "watch";
  private final ExecutionEnvironment myEnvironment;
  private final GruntRunSettings myRunSettings;
  private final GruntNonSharedSettings myNonSharedSettings;

  public GruntRunProfileState(@NotNull final ExecutionEnvironment environment,
                              @NotNull final GruntRunSettings runSettings,
                              @NotNull final GruntNonSharedSettings nonSharedSettings) {
    myEnvironment = environment;
    myRunSettings = runSettings;
    myNonSharedSettings = nonSharedSettings;
  }

  @Override
  @NotNull
  public ExecutionResult execute(int debugPort) throws ExecutionException {
    final Project project = myEnvironment.getProject();
    final NodeJsInterpreter interpreter = myRunSettings.getInterpreterRef().resolveNotNull(project);
    final GeneralCommandLine commandLine = createCommandLine(interpreter, debugPort);
    final ProcessHandler processHandler = NodeCommandLineUtil.createProcessHandler(commandLine, true);
    JsbtUtil.installBeepSupport(processHandler);
    ProcessTerminatedListener.attach(processHandler);
    // The listener may be added here or later, once an uncached Gruntfile structure has been
    // fetched, so it can arrive after the process has started.
    installWatchHandler(processHandler);
    final ConsoleView console = createConsole(processHandler, commandLine.getWorkDirectory());
    console.attachToProcess(processHandler);
    // Folding runs after the console is attached, so the echoed command line can be matched at
    // offset 0 of the console text.
    foldCommandLine(console, processHandler);
    return new DefaultExecutionResult(console, processHandler);
  }

  /**
   * If the Gruntfile is not found on disk, matching falls back to the task names alone by passing
   * a null structure. If no structure is cached, it is fetched asynchronously, and a fetch error
   * is ignored, so no listener is installed in that case.
   */
  private void installWatchHandler(@NotNull ProcessHandler processHandler) {
    final GruntfileManager manager = GruntfileManager.getInstance(myEnvironment.getProject());
    final String gruntfilePath = myRunSettings.getGruntfilePath();
    final VirtualFile gruntfile = LocalFileFinder.findFile(FileUtil.toSystemDependentName(gruntfilePath));
    if (gruntfile != null) {
      final GruntfileStructure structure = manager.getCachedStructure(gruntfile);
      if (structure != null) {
        installWatchHandler(myEnvironment.getProject(), processHandler, structure, myRunSettings.getTasks());
      }
      else {
        manager.fetchGruntStructure(gruntfile, new CatchingConsumer<GruntfileStructure, JsbtTaskFetchException>() {
          @Override
          public void consume(JsbtTaskFetchException e) {
          }

          @Override
          public void consume(GruntfileStructure structure) {
            installWatchHandler(myEnvironment.getProject(), processHandler, structure, myRunSettings.getTasks());
          }
        });
      }
    }
    else {
      installWatchHandler(myEnvironment.getProject(), processHandler, null, myRunSettings.getTasks());
    }
  }

  /**
   * Tasks are checked in the order the user gave them, and the break stops at the first match, so
   * at most one GruntWatchTaskListener is added per run.
   */
  private static void installWatchHandler(@NotNull Project project,
                                          @NotNull ProcessHandler processHandler,
                                          @Nullable GruntfileStructure structure,
                                          @NotNull List<String> tasks) {
    for (String taskName : tasks) {
      final String watchTaskName = findWatchTaskNameFor(structure, taskName);
      if (watchTaskName != null) {
        processHandler.addProcessListener(new GruntWatchTaskListener(project, watchTaskName));
        break;
      }
    }
  }

  /**
   * Searches every task that the named task depends on for a watch core task, or for a target of
   * one. For example, if "default" depends on target "watch:scripts" whose core task is "watch",
   * the result is "watch:scripts". Because contains is used, a core task named "watchify" also
   * matches.
   */
  @Nullable
  private static String findWatchTaskNameFor(@Nullable GruntfileStructure structure, @NotNull String taskName) {
    if (structure != null) {
      final GruntTask task = structure.findTaskByName(taskName);
      if (task != null) {
        final Collection<GruntTask> dependentTasks = GruntTask.listAllDependentTasksFor(task);
        for (GruntTask dependentTask : dependentTasks) {
          if (dependentTask instanceof GruntCoreTask && dependentTask.getName().contains(WATCH_TASK_NAME)) {
            return dependentTask.getName();
          }
          if (dependentTask instanceof GruntTargetTask) {
            final GruntTargetTask dependentTargetTask = (GruntTargetTask)dependentTask;
            if (dependentTargetTask.getCoreTask().getName().contains(WATCH_TASK_NAME)) {
              return dependentTargetTask.getName();
            }
          }
        }
      }
    }
    // Reached when there is no structure, the task is unknown, or no dependent task matched. For
    // example, "watch" and "watch:css" are returned as they are, while "default" and "watchify"
    // give null.
    return taskName.equals(WATCH_TASK_NAME) || taskName.startsWith(WATCH_TASK_NAME + ":") ? taskName : null;
  }

  @NotNull
  private ConsoleView createConsole(@NotNull final ProcessHandler processHandler, @Nullable final File cwd) {
    ConsoleView console = NodeCommandLineUtil.createConsole(processHandler, myEnvironment.getProject(), false);
    console.addMessageFilter(new NodeStackTraceFilter(myEnvironment.getProject(), cwd));
    console.addMessageFilter(new NodeConsoleAdditionalFilter(myEnvironment.getProject(), cwd));
    console.addMessageFilter(new TypeScriptErrorConsoleFilter(myEnvironment.getProject(), cwd));
    return console;
  }

  @NotNull
  private GeneralCommandLine createCommandLine(@NotNull final NodeJsInterpreter interpreter,
                                               final int debugPort) throws ExecutionException {
    final GeneralCommandLine commandLine = NodeCommandLineUtil.createCommandLine();
    commandLine.withCharset(StandardCharsets.UTF_8);
    // The Gruntfile's own directory becomes the working directory, so relative paths inside the
    // Gruntfile resolve there.
    final File workingDirectory = new File(myRunSettings.getGruntfilePath()).getParentFile();
    commandLine.withWorkDirectory(workingDirectory.getAbsolutePath());
    // The configured environment variables are applied before any parameters are added.
    myRunSettings.getEnvData().configureCommandLine(commandLine, true);

    // debugging
    List<String> nodeOptionList = ParametersListUtil.parse(myRunSettings.getNodeOptions().trim());
    // The user's Node options are split with quoting respected, then combined with the options for
    // debugPort before any script argument is added. That way they land ahead of the grunt-cli
    // path and are read by Node, not passed to Grunt.
    try {
      NodeCommandLineUtil.addNodeOptionsForDebugging(commandLine, nodeOptionList, debugPort, true, interpreter, true);
    }
    catch (ExecutionException e) {
      // The ExecutionException is rethrown as is, so callers of execute see its message.
      throw e;
    }

    //noinspection ConstantConditions
    commandLine.addParameter(GruntTaskStructureUtil.getGruntCliMainFilePath(myNonSharedSettings.getGruntCliPackage()));
    // For arguments "--verbose --force" and tasks [build, test], the parameters after the Node
    // options become: cli main file, --gruntfile, the Gruntfile path, --verbose, --force, build,
    // test.
    commandLine.addParameter("--gruntfile");
    commandLine.addParameter(FileUtil.toSystemDependentName(myRunSettings.getGruntfilePath()));
    String arguments = myRunSettings.getArguments().trim();
    if (StringUtil.isNotEmpty(arguments)) {
      commandLine.addParameters(ParametersList.parse(arguments));
    }
    commandLine.addParameters(myRunSettings.getTasks());
    // The interpreter-specific configurator runs last, after every parameter is in place.
    NodeCommandLineConfigurator.find(interpreter).configure(commandLine);
    return commandLine;
  }

  @Override
  public void foldCommandLine(@NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    final BaseOSProcessHandler osProcessHandler = ObjectUtils.tryCast(processHandler, BaseOSProcessHandler.class);
    if (osProcessHandler != null) {
      final List<String> args = ContainerUtil.newArrayList("grunt");
      String arguments = myRunSettings.getArguments().trim();
      if (StringUtil.isNotEmpty(arguments)) {
        args.addAll(ParametersListUtil.parse(arguments));
      }
      args.addAll(myRunSettings.getTasks());
      doFoldCommandLine(consoleView, osProcessHandler, ParametersListUtil.join(args));
    }
  }

  private static void doFoldCommandLine(@NotNull ConsoleView consoleView,
                                        @NotNull BaseOSProcessHandler processHandler,
                                        @NotNull String foldedCommandLineText) {
    String commandLine = processHandler.getCommandLine();
    // Without a recorded command line there is nothing to match, so the console is left unfolded.
    if (commandLine != null) {
      // Once start is notified, the command line has already been printed at offset 0, so it can
      // be folded at once. Otherwise folding waits for the start event.
      if (processHandler.isStartNotified()) {
        JsbtUtil.foldMatchingTextAtOffset(consoleView, 0, commandLine, foldedCommandLineText);
      }
      else {
        processHandler.addProcessListener(new ProcessAdapter() {
          @Override
          public void startNotified(@NotNull ProcessEvent event) {
            // The listener removes itself first, so the fold is applied only once even if the
            // start is notified again.
            processHandler.removeProcessListener(this);
            JsbtUtil.foldMatchingTextAtOffset(consoleView, 0, commandLine, foldedCommandLineText);
          }
        });
      }
    }
  }
}
