/*
 * Runs gulp under a Node interpreter to list the tasks of one gulpfile and turns the printed list
 * into a GulpfileStructure. listTasks reads the interpreter, node options and environment from the
 * project's template run settings and hands them to doListTasks. doListTasks validates them,
 * chooses JSON or plain-text listing from the gulp package version, builds and configures the
 * command line, runs it, and parses stdout with the matching parser. Output capture stops scanning
 * once the task list begins and kills a process that runs too long. Failures at each stage become
 * a JsbtTaskFetchException through newFetchFail, carrying the command line and, once a process
 * ran, its handler and output.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.BaseOSProcessHandler;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodePackageVersion;
import com.intellij.javascript.nodejs.NodePackageVersionUtil;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.base.JsbtInvalidSetting;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunConfiguration;
import com.intellij.lang.javascript.buildTools.gulp.rc.GulpRunSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.SemVer;
import com.intellij.webcore.util.CommandLineUtil;
import com.intellij.webcore.util.ProcessOutputCatcher;

import icons.JavaScriptLanguageIcons;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class GulpTaskListFetchUtil {

  private static final Logger LOG = Logger.getInstance(GulpTaskListFetchUtil.class);

  private GulpTaskListFetchUtil() {}

  /**
   * Uses the template run settings, so tasks are listed with the same interpreter, node options
   * and environment a new gulp run configuration starts with. Times doListTasks and logs the task
   * count and duration; on failure it logs the exception's description and rethrows it unchanged.
   */
  @NotNull
  public static GulpfileStructure listTasks(@NotNull Project project, @NotNull VirtualFile gulpfile)
    throws JsbtTaskFetchException {
    GulpRunSettings settings = GulpRunConfiguration.getTemplateRunSettings(project);
    NodeJsInterpreterRef interpreterRef = settings.getInterpreterRef();
    // The resolved interpreter may be null; that case is not rejected here but reported by
    // checkSettings inside doListTasks.
    NodeJsInterpreter interpreter = interpreterRef.resolve(project);
    NodePackage gulpPackage = GulpUtil.getGulpPackage(project, interpreter, gulpfile);
    String nodeOptions = settings.getNodeOptions();
    EnvironmentVariablesData envData = settings.getEnvData();
    try {
      long start = System.currentTimeMillis();
      GulpfileStructure structure = doListTasks(interpreter, nodeOptions, gulpPackage, gulpfile, envData);
      LOG.info(String.format("%s: %d tasks listed in %d ms",
                             gulpfile.getPath(),
                             structure.getTasks().size(),
                             System.currentTimeMillis() - start));
      return structure;
    }
    catch (JsbtTaskFetchException e) {
      String description = e.getDescription();
      LOG.info(description);
      throw e;
    }
  }

  /**
   * Collects every problem instead of stopping at the first, so interpreter and gulp package
   * errors are reported together; an empty list means both passed.
   */
  @NotNull
  private static List<JsbtInvalidSetting> checkSettings(@Nullable NodeJsInterpreter interpreter,
                                                        @NotNull NodePackage gulpPackage) {
    final List<JsbtInvalidSetting> errorInfos = new ArrayList<>();
    JsbtInvalidSetting nodeInterpreterErrorInfo = validateNodeInterpreter(interpreter);
    if (nodeInterpreterErrorInfo != null) {
      errorInfos.add(nodeInterpreterErrorInfo);
    }
    // The package error text is built against the first package name registered for GULP.
    String gulpPackageError = gulpPackage.getErrorMessage(GulpUtil.GULP.getPackageNames().get(0));
    if (gulpPackageError != null) {
      errorInfos.add(new JsbtInvalidSetting("Gulp package", gulpPackage.getSystemDependentPath(), gulpPackageError));
    }
    return errorInfos;
  }

  /**
   * Wraps the interpreter validation message in a JsbtInvalidSetting with no value; returns null
   * when NodeInterpreterUtil reports no error.
   */
  @Nullable
  private static JsbtInvalidSetting validateNodeInterpreter(@Nullable NodeJsInterpreter interpreter) {
    final String name = "Node interpreter";
    String errorMessage = NodeInterpreterUtil.validateAndGetErrorMessage(interpreter);
    return errorMessage != null
           ? new JsbtInvalidSetting(name, null, errorMessage)
           : null;
  }

  @NotNull
  private static GulpfileStructure doListTasks(@Nullable NodeJsInterpreter interpreter,
                                               @NotNull String nodeOptions,
                                               @NotNull NodePackage gulpPackage,
                                               @NotNull VirtualFile gulpfile,
                                               @NotNull EnvironmentVariablesData envData)
    throws JsbtTaskFetchException {

    // check the correctness of settings
    List<JsbtInvalidSetting> valueErrorInfos = checkSettings(interpreter, gulpPackage);
    // Fails before any command line is built, so no process is started with invalid settings.
    if (!valueErrorInfos.isEmpty()) {
      throw JsbtTaskFetchException.newInvalidSettings(gulpfile, valueErrorInfos);
    }
    interpreter = Objects.requireNonNull(interpreter); // checks passed, so it is not null

    // build the execution command
    String gulpfilePath = FileUtil.toSystemDependentName(gulpfile.getPath());
    // The version is read from the package directory and may be null, in which case plain-text
    // listing is used.
    NodePackageVersion packageVersion = NodePackageVersionUtil.getPackageVersion(gulpPackage.getSystemDependentPath());
    // This one flag drives the command flags, the start-of-output detection and the parser choice,
    // so all three stay consistent.
    boolean jsonOutput = isJsonOutputSupported(packageVersion);
    GeneralCommandLine commandLine = createTasksFetchCommandLine(nodeOptions, gulpPackage, jsonOutput, gulpfilePath, envData);
    try {
      // A configurator failure is reported without a process handler or output, since nothing was
      // started yet.
      NodeCommandLineConfigurator.find(interpreter).configure(commandLine);
    }
    catch (ExecutionException e) {
      throw newFetchFail(gulpfile, e.getMessage(), commandLine, e, null, null);
    }
    LOG.info("[" + packageVersion + "] Fetching gulp tasks: " + commandLine.getCommandLineString());

    // execute the command
    KillableColoredProcessHandler processHandler;
    try {
      processHandler = NodeCommandLineUtil.createKillableColoredProcessHandler(commandLine, true);
    }
    catch (ExecutionException e) {
      throw newFetchFail(gulpfile, "cannot execute command", commandLine, e, null, null);
    }
    long startTimeMillis = System.currentTimeMillis();
    ProcessOutput processOutput = captureTasksFetchOutput(processHandler, jsonOutput);
    if (processOutput.isTimeout()) {
      long duration = System.currentTimeMillis() - startTimeMillis;
      // For example a duration of 75300 ms is shown as "75.3 sec".
      String message = String.format("timed limit exceeded (%.1f sec), process was terminated forcibly", duration / 1000d);
      throw newFetchFail(gulpfile, message, commandLine, null, processHandler, processOutput);
    }
    // A process killed after its task output began with empty stderr gets exit code 0 from
    // captureTasksFetchOutput and passes this check.
    if (processOutput.getExitCode() != 0) {
      throw newFetchFail(gulpfile, "process finished with exit code " + processOutput.getExitCode()
                                   + " (a non-zero exit code means an error)", commandLine, null, processHandler, processOutput);
    }

    // parse output
    GulpfileStructure structure;
    try {
      // Must match the flags chosen in createTasksFetchCommandLine: JSON parser for --tasks-json,
      // pseudo-graphic parser for --tasks.
      GulpTaskListParser parser = jsonOutput
                                  ? GulpJsonTaskListParser.INSTANCE
                                  : GulpPseudoGraphicTaskListParser.INSTANCE;
      List<Pair<String, List<String>>> taskList = parser.parseTaskList(processOutput.getStdout());
      structure = createStructure(gulpfile, taskList);
    }
    catch (GulpTaskListParseException e) {
      Throwable cause = e.getCause();
      String message = e.getMessage();
      // With message "x" and a cause saying "y" the reported text is "x -> y"; only then is the
      // exception logged as a warning.
      if (cause != null) {
        message = message + " -> " + cause.getMessage();
        LOG.warn(message, e);
      }
      throw newFetchFail(gulpfile, message, commandLine, null, processHandler, processOutput);
    }
    catch (Throwable t) {
      LOG.warn("Failed to parse gulp task list output", t);
      throw newFetchFail(gulpfile, "internal problem occurred when parsing output", commandLine, null, processHandler, processOutput);
    }

    return structure;
  }

  /**
   * Null version gives false. For the gulp package itself only major 4 and above qualify, so 4.0.2
   * gives true, 3.9.1 false, and an unparseable version false. A gulp-cli package gives true at
   * any version; any other package gives false.
   */
  private static boolean isJsonOutputSupported(@Nullable NodePackageVersion packageVersion) {
    if (packageVersion == null) {
      return false;
    }
    if (GulpUtil.isGulpPackage(packageVersion)) {
      // the gulp package itself supports JSON task output starting with major version 4
      final SemVer semVer = packageVersion.getSemVer();
      return semVer != null && semVer.getMajor() >= 4;
    }
    return GulpUtil.isGulpCliPackage(packageVersion);
  }

  @NotNull
  private static GulpfileStructure createStructure(@NotNull VirtualFile gulpfile,
                                                   @NotNull List<Pair<String, List<String>>> taskList) {
    // Each GulpTask is given the structure it belongs to, so the structure is created first and
    // its task list set afterwards.
    GulpfileStructure structure = new GulpfileStructure(gulpfile);
    List<GulpTask> tasks = ContainerUtil.map(taskList, (pair) -> new GulpTask(structure, pair.first, pair.second));
    //noinspection ConstantConditions
    structure.setTasks(tasks);
    return structure;
  }

  /**
   * Supplies the gulp-specific service, name, icon and "gulp <list tasks>" label so call sites
   * pass only what differs: an ExecutionException when configuring or starting failed, or the
   * handler and output once a process ran.
   */
  @NotNull
  private static JsbtTaskFetchException newFetchFail(@NotNull VirtualFile gulpfile,
                                                     @NotNull String message,
                                                     @NotNull GeneralCommandLine commandLine,
                                                     @Nullable ExecutionException executionException,
                                                     @Nullable ProcessHandler processHandler,
                                                     @Nullable ProcessOutput processOutput) {
    return JsbtTaskFetchException.newFetchFail(gulpfile,
                                               GulpService.getInstance(),
                                               "gulp",
                                               JavaScriptLanguageIcons.BuildTools.Gulp16,
                                               message,
                                               commandLine,
                                               "gulp <list tasks>",
                                               executionException,
                                               processHandler,
                                               processOutput);
  }

  @NotNull
  private static ProcessOutput captureTasksFetchOutput(@NotNull BaseOSProcessHandler processHandler,
                                                       boolean jsonOutput) {
    // Set from the listener's callback and read by the waiting loop below, hence atomic.
    AtomicBoolean taskOutputStarted = new AtomicBoolean(false);
    processHandler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        // Stderr and system messages never count as the start of the task list; only other output
        // types are scanned.
        if (outputType != ProcessOutputTypes.STDERR && outputType != ProcessOutputTypes.SYSTEM) {
          String text = event.getText();
          if (text != null) {
            boolean started;
            if (jsonOutput) {
              // In JSON mode any '[' or '{' marks the start; in plain mode the "Tasks for" header
              // does.
              started = StringUtil.containsChar(text, '[') || StringUtil.containsChar(text, '{');
            } else {
              started = text.contains("Tasks for");
            }
            if (started) {
              taskOutputStarted.set(true);
              // After the first match the listener detaches, so later chunks are not scanned while
              // the flag stays true.
              processHandler.removeProcessListener(this); // stop processing output
            }
          }
        }
      }
    });
    ProcessOutputCatcher catcher = new ProcessOutputCatcher(processHandler);
    catcher.startNotify();
    ProcessOutput processOutput = catcher.getOutput();
    // Waits up to 300 rounds of catcher.run(1000), returning the output as soon as run reports
    // completion and leaving early once task output has started.
    for (int quarterSeconds = 0; quarterSeconds < 300; quarterSeconds++) {
      if (catcher.run(1000)) {
        return processOutput;
      }
      if (taskOutputStarted.get()) {
        // output has been started, finish in a normal way despite no finish condition is satisfied
        break;
      }
    }
    // The list has begun but the process is still running: one more wait with 10000; if that also
    // fails the process is killed and the output counts as successful only when stderr is empty,
    // otherwise as a timeout.
    if (taskOutputStarted.get()) {
      // output has been started, but the process has not finished yet
      if (!catcher.run(10000)) {
        catcher.terminateAndWait();
        if (processOutput.getStderr().isEmpty()) {
          processOutput.setExitCode(0);
        }
        else {
          processOutput.setTimeout();
        }
      }
    }
    else {
      // No task output appeared within all rounds, so the process is killed and marked as timed
      // out, which doListTasks reports as a fetch failure.
      catcher.terminateAndWait();
      processOutput.setTimeout(); // just a status flag
    }
    return processOutput;
  }

  /**
   * Builds the arguments only; the interpreter configurator is applied to the result afterwards in
   * doListTasks. Node options come before the gulp script path so Node reads them itself. In JSON
   * mode the result is: node options, gulp bin path, --no-color, --gulpfile, the path,
   * --tasks-json, --silent.
   */
  @NotNull
  private static GeneralCommandLine createTasksFetchCommandLine(@NotNull String nodeOptions,
                                                                @NotNull NodePackage gulpPackage,
                                                                boolean jsonOutput,
                                                                @NotNull String gulpfilePath,
                                                                @NotNull EnvironmentVariablesData envData) {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.withCharset(StandardCharsets.UTF_8);
    // Environment variables from the run settings are applied first, before the working directory
    // and arguments.
    envData.configureCommandLine(commandLine, true);
    // Gulp runs from the gulpfile's directory, e.g. /p/app for /p/app/gulpfile.js.
    CommandLineUtil.setWorkingDirectory(commandLine, new File(gulpfilePath).getParentFile(), false);
    // Options that are blank after trimming add no parameters; otherwise they are split as a
    // command line, e.g. " --max-old-space-size=4096 " becomes one parameter.
    nodeOptions = nodeOptions.trim();
    if (StringUtil.isNotEmpty(nodeOptions)) {
      commandLine.addParameters(ParametersList.parse(nodeOptions));
    }

    File gulpBinFile = GulpUtil.getGulpBinFile(gulpPackage);
    commandLine.addParameter(gulpBinFile.getAbsolutePath());
    // Keeps color escape codes out of the text that the parsers read.
    commandLine.addParameter("--no-color");
    commandLine.addParameter("--gulpfile");
    commandLine.addParameter(gulpfilePath);
    if (jsonOutput) {
      commandLine.addParameter("--tasks-json");
      commandLine.addParameter("--silent");
    }
    else {
      commandLine.addParameter("--tasks");
    }
    return commandLine;
  }
}
