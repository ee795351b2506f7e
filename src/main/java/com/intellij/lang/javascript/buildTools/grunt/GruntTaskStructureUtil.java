/*
 * Lists the tasks of a Gruntfile by running grunt-cli under a Node interpreter and reading back a
 * JSON description of its tasks. The public fetchStructure checks the interpreter and grunt-cli
 * package first, then builds a command line that loads an extra tasks directory and runs a fetcher
 * task. It captures the output and scans it line by line for a JSON object with alias and core
 * task arrays. A failed first run is repeated once with --verbose, so the error shown to the user
 * comes from the detailed run.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.google.common.base.Splitter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.base.JsbtInvalidSetting;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.webcore.util.CommandLineUtil;
import com.intellij.webcore.util.JsonUtil;

import icons.JavaScriptLanguageIcons;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntTaskStructureUtil {

  private static final Logger LOG = Logger.getInstance(GruntTaskStructureUtil.class);
  /**
   * Passed as the last argument, so grunt runs this task instead of the Gruntfile's default task;
   * grunt loads it from the directory given with --tasks.
   */
  private static final String GRUNT_TASK_STRUCTURE_FETCHER_TASK_NAME = "_intellij_grunt_tasks_fetcher";
  /**
   * Keys read from each task object in the JSON; name is required, the others are optional.
   */
  private static final String NAME_PROP = "name";
  private static final String INFO_PROP = "info";
  private static final String FILE_PATH_PROP = "filePath";
  private static final String MULTI_PROP = "multi";
  private static final String DEPENDENCIES_PROP = "dependencies";
  private static final String TARGETS_PROP = "targets";

  /**
   * Holds only static members, so it is never instantiated.
   */
  private GruntTaskStructureUtil() {
  }

  /**
   * Throws the invalid-settings exception before any process starts if the interpreter or the
   * grunt-cli package fails validation. Otherwise it runs grunt quietly, and on any fetch failure
   * runs it a second time in verbose mode. The second run's result or exception goes straight to
   * the caller, so a failing Gruntfile costs two process launches.
   */
  @NotNull
  public static GruntfileStructure fetchStructure(@Nullable NodeJsInterpreter interpreter,
                                                  @NotNull String nodeOptions,
                                                  @NotNull NodePackage gruntCliPackage,
                                                  @NotNull VirtualFile gruntfile,
                                                  @NotNull EnvironmentVariablesData envData) throws JsbtTaskFetchException {
    List<JsbtInvalidSetting> invalidSettings = checkSettings(interpreter, gruntCliPackage);

    if (!invalidSettings.isEmpty()) {
      throw JsbtTaskFetchException.newInvalidSettings(gruntfile, invalidSettings);
    }

    // The interpreter has passed the settings check here; requireNonNull throws
    // NullPointerException if it is still null.
    interpreter = Objects.requireNonNull(interpreter);

    try {
      return fetchStructure(interpreter, nodeOptions, gruntCliPackage, gruntfile, envData, false);
    }
    catch (JsbtTaskFetchException e) {
      LOG.info("Failed to fetch tasks: " + e.getDescription() + ". Re-fetching in verbose mode to present a detailed error");
    }

    // The first failure is only logged; if this verbose run succeeds, its structure is returned as
    // if nothing had failed.
    return fetchStructure(interpreter, nodeOptions, gruntCliPackage, gruntfile, envData, true);
  }

  /**
   * Each failure stage becomes a fetch-fail exception carrying whatever exists at that point: the
   * ExecutionException for setup errors, the handler and output once the process has run.
   */
  private static GruntfileStructure fetchStructure(@NotNull NodeJsInterpreter interpreter,
                                                   @NotNull String nodeOptions,
                                                   @NotNull NodePackage gruntCliPackage,
                                                   @NotNull VirtualFile gruntfile,
                                                   @NotNull EnvironmentVariablesData envData,
                                                   boolean verboseMode) throws JsbtTaskFetchException {
    final GeneralCommandLine commandLine = createCommandLine(nodeOptions, gruntCliPackage, gruntfile, envData, verboseMode);

    try {
      // Must run before the process handler is created, because the handler starts from the
      // finished command line.
      NodeCommandLineConfigurator.find(interpreter).configure(commandLine);
    }
    catch (ExecutionException e) {
      throw newFetchFail(gruntfile, e.getMessage(), commandLine, e, null, null);
    }

    LOG.info("Fetching grunt tasks: " + commandLine.getCommandLineString());
    // Start time for the elapsed milliseconds in the success log below.
    long startTimeMillis = System.currentTimeMillis();

    final CapturingProcessHandler processHandler;
    try {
      processHandler = new CapturingProcessHandler(commandLine);
    }
    catch (final ExecutionException e) {
      LOG.info("Cannot fetch grunt tasks: cannot run " + commandLine.getCommandLineString(), e);
      throw newFetchFail(gruntfile, "cannot execute command", commandLine, e, null, null);
    }
    // Blocks until grunt exits, collecting its stdout and stderr.
    final ProcessOutput processOutput = processHandler.runProcess();

    // Any non-zero exit fails the fetch even if stdout holds valid JSON, and the output is
    // attached so it can be shown.
    if (processOutput.getExitCode() != 0) {
      throw newFetchFail(
        gruntfile,
        "process finished with exit code " + processOutput.getExitCode() + " (a non-zero exit code means an error)",
        commandLine,
        null,
        processHandler,
        processOutput
      );
    }

    // A null result means no line held a usable task object, or a read/load error line came first.
    final GruntfileStructure structure = parseStructure(gruntfile, processOutput.getStdout());

    if (structure == null) {
      throw newFetchFail(gruntfile, "failed to parse tasks from json", commandLine, null, processHandler, processOutput);
    }

    LOG.info(String.format(
      "%s: %d alias tasks and %d core tasks listed in %d ms",
      gruntfile.getPath(), structure.getAliasTasks().size(), structure.getCoreTasks().size(), System.currentTimeMillis() - startTimeMillis
    ));

    return structure;
  }

  @NotNull
  private static List<JsbtInvalidSetting> checkSettings(@Nullable NodeJsInterpreter interpreter, @NotNull NodePackage gruntCliPackage) {
    // Capacity 2 matches the two checks below; an empty list means both settings are valid.
    List<JsbtInvalidSetting> errorInfos = new ArrayList<>(2);

    final String interpreterErrorMessage = NodeInterpreterUtil.validateAndGetErrorMessage(interpreter);

    if (interpreterErrorMessage != null) {
      errorInfos.add(
        new JsbtInvalidSetting("Node interpreter", null, interpreterErrorMessage)
      );
    }

    final JsbtInvalidSetting gruntCliPackageError = JsbtUtil.validatePackageDir(gruntCliPackage, "Grunt-cli package", "grunt-cli");

    if (gruntCliPackageError != null) {
      errorInfos.add(gruntCliPackageError);
    }

    return errorInfos;
  }

  @NotNull
  private static JsbtTaskFetchException newFetchFail(@NotNull VirtualFile gruntfile,
                                                     @NotNull String message,
                                                     @NotNull GeneralCommandLine commandLine,
                                                     @Nullable ExecutionException executionException,
                                                     @Nullable ProcessHandler processHandler,
                                                     @Nullable ProcessOutput processOutput) {
    // Adds the grunt-specific service, tool name, icon and the "grunt <list tasks>" label to the
    // shared exception factory.
    return JsbtTaskFetchException.newFetchFail(
      gruntfile, GruntService.getInstance(), "grunt", JavaScriptLanguageIcons.BuildTools.Grunt.Grunt,
      message, commandLine, "grunt <list tasks>", executionException, processHandler, processOutput
    );
  }

  @Nullable
  private static GruntfileStructure parseStructure(@NotNull VirtualFile gruntfile, @NotNull String stdout) {
    // Trimming also removes a trailing carriage return from Windows line endings, and blank lines
    // are dropped.
    final Iterable<String> lines = Splitter.on('\n').trimResults().omitEmptyStrings().split(stdout);

    for (String line : lines) {
      // A line such as "Loading "foo.js" tasks...ERROR" marks a failed file load, so parsing stops
      // with null even if a JSON line follows.
      if ((line.startsWith("Reading ") || line.startsWith("Loading ")) && line.endsWith("ERROR")) {
        return null;
      }

      // The first line that yields a structure wins; any later lines are ignored.
      GruntfileStructure structure = parseStructureFromLine(gruntfile, line);
      if (structure != null) {
        return structure;
      }
    }

    return null;
  }

  @Nullable
  private static GruntfileStructure parseStructureFromLine(@NotNull VirtualFile gruntfile, @NotNull String line) {
    // Cheap filter so only lines that could be a JSON object reach the parser.
    if (!line.startsWith("{")) {
      return null;
    }

    JsonParser parser = new JsonParser();
    JsonReader jsonReader = null;
    try {
      jsonReader = new JsonReader(new StringReader(line));
      // Strict mode; any exception while parsing makes this line count as non-JSON, and the caller
      // moves on to the next line.
      jsonReader.setLenient(false);
      JsonElement rootElement = parser.parse(jsonReader);
      return rootElement.isJsonObject() ? parseStructureFromElement(gruntfile, rootElement.getAsJsonObject()) : null;
    }
    catch (Exception ignored) {
      return null;
    }
    finally {
      // A close failure is only logged and does not change the returned result.
      if (jsonReader != null) {
        try {
          jsonReader.close();
        }
        catch (IOException e) {
          LOG.warn("Can't close jsonReader", e);
        }
      }
    }
  }

  /**
   * Returns null unless both "aliasTasks" and "coreTasks" are arrays. Array entries that are not
   * objects, or lack a string name, are skipped; multi defaults to false and missing lists become
   * empty. For example
   * {"aliasTasks":[{"name":"default","dependencies":["jshint"]}],"coreTasks":[]} gives one alias
   * task "default" with null info and file path, multi false, dependencies [jshint], and no core
   * tasks.
   */
  private static GruntfileStructure parseStructureFromElement(@NotNull VirtualFile gruntfile, @NotNull JsonObject rootObject) {
    JsonArray aliasTaskArray = JsonUtil.getChildAsArray(rootObject, "aliasTasks");
    if (aliasTaskArray == null) return null;
    JsonArray coreTaskArray = JsonUtil.getChildAsArray(rootObject, "coreTasks");
    if (coreTaskArray == null) return null;
    // Created before the tasks because every task constructor takes it; setTasks then installs
    // both lists on it.
    GruntfileStructure structure = new GruntfileStructure(gruntfile);
    List<GruntAliasTask> aliasTasks = new ArrayList<>();
    for (JsonElement aliasElement : aliasTaskArray) {
      if (aliasElement.isJsonObject()) {
        JsonObject aliasObject = aliasElement.getAsJsonObject();
        String name = JsonUtil.getChildAsString(aliasObject, NAME_PROP);
        String info = JsonUtil.getChildAsString(aliasObject, INFO_PROP);
        String filePath = JsonUtil.getChildAsString(aliasObject, FILE_PATH_PROP);
        boolean multi = JsonUtil.getChildAsBoolean(aliasObject, MULTI_PROP, false);
        List<String> dependencies = JsonUtil.getChildAsStringList(aliasObject, DEPENDENCIES_PROP);
        if (dependencies == null) dependencies = Collections.emptyList();
        if (name != null) {
          aliasTasks.add(new GruntAliasTask(structure, name, info, filePath, multi, dependencies));
        }
      }
    }
    List<GruntCoreTask> coreTasks = new ArrayList<>();
    for (JsonElement coreTaskElement : coreTaskArray) {
      if (coreTaskElement.isJsonObject()) {
        JsonObject coreTaskObject = coreTaskElement.getAsJsonObject();
        String name = JsonUtil.getChildAsString(coreTaskObject, NAME_PROP);
        String info = JsonUtil.getChildAsString(coreTaskObject, INFO_PROP);
        String filePath = JsonUtil.getChildAsString(coreTaskObject, FILE_PATH_PROP);
        boolean multi = JsonUtil.getChildAsBoolean(coreTaskObject, MULTI_PROP, false);
        List<String> targets = JsonUtil.getChildAsStringList(coreTaskObject, TARGETS_PROP);
        if (targets == null) targets = Collections.emptyList();
        if (name != null) {
          coreTasks.add(new GruntCoreTask(structure, name, info, filePath, multi, targets));
        }
      }
    }
    structure.setTasks(aliasTasks, coreTasks);
    return structure;
  }

  @NotNull
  private static File findGruntJsDir() {
    final String jarPath = PathUtil.getJarPathForClass(GruntTaskStructureUtil.class);
    if (!jarPath.endsWith(".jar")) {
      final String packageName = GruntTaskStructureUtil.class.getPackage().getName() + ".grunt_js";
      return new File(jarPath, packageName.replace('.', File.separatorChar));
    }
    final File jarFile = new File(jarPath);
    if (!jarFile.isFile()) {
      // Can't be
      throw new RuntimeException("jar file not found");
    }
    final File pluginBaseDir = jarFile.getParentFile().getParentFile();
    return new File(pluginBaseDir, "grunt_js");
  }

  @NotNull
  public static File getTasksDir() {
    // Directory passed to grunt with --tasks.
    final File jsDir = findGruntJsDir();
    return new File(jsDir, "tasks");
  }

  @NotNull
  private static GeneralCommandLine createCommandLine(@NotNull String nodeOptions,
                                                      @NotNull NodePackage gruntCliPackage,
                                                      @NotNull VirtualFile gruntfile,
                                                      @NotNull EnvironmentVariablesData envData,
                                                      boolean verboseMode) {
    final GeneralCommandLine commandLine = new GeneralCommandLine();
    // Process output is decoded as UTF-8.
    commandLine.withCharset(StandardCharsets.UTF_8);
    // Applies the configured environment variables to the command line before any parameters are
    // added.
    envData.configureCommandLine(commandLine, true);

    final File gruntfileDir = VfsUtilCore.virtualToIoFile(gruntfile).getParentFile();

    // Grunt runs from the Gruntfile's own directory.
    CommandLineUtil.setWorkingDirectory(commandLine, gruntfileDir, true);
    // Blank options add nothing; otherwise they are split with shell-like rules and placed before
    // the script, so Node treats them as its own flags, e.g. " --max-old-space-size=4096 " becomes
    // one parameter.
    nodeOptions = nodeOptions.trim();
    if (StringUtil.isNotEmpty(nodeOptions)) {
      commandLine.addParameters(ParametersList.parse(nodeOptions));
    }
    commandLine.addParameter(getGruntCliMainFilePath(gruntCliPackage));
    // Keeps color escape codes out of stdout, which would otherwise break the prefix and "{"
    // checks in parseStructure.
    commandLine.addParameter("--no-color");
    if (verboseMode) {
      commandLine.addParameter("--verbose");
    }
    commandLine.addParameter("--gruntfile");
    // The Gruntfile is passed explicitly, so grunt does not search for one from the working
    // directory.
    commandLine.addParameter(FileUtil.toSystemDependentName(gruntfile.getPath()));
    commandLine.addParameter("--tasks");
    File tasksDir = getTasksDir();
    commandLine.addParameter(tasksDir.getAbsolutePath());
    commandLine.addParameter(GRUNT_TASK_STRUCTURE_FETCHER_TASK_NAME);
    return commandLine;
  }

  @NotNull
  public static String getGruntCliMainFilePath(@NotNull NodePackage gruntCliPackage) {
    // The grunt-cli launcher script at bin/grunt inside the package, e.g. <package>/bin/grunt,
    // which Node runs as its main script.
    File gruntBinFile = new File(gruntCliPackage.getSystemDependentPath(), "bin" + File.separator + "grunt");
    return gruntBinFile.getAbsolutePath();
  }
}
