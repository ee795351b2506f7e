/*
 * Launches a run configuration as a Node process that runs the npm or yarn CLI script with a
 * chosen command, scripts and arguments. The command line is built in layers: an optional debug
 * configurator goes first, then the shared configureCommandLine, then the configurator's final
 * step. The process handler gets a console with Node and TypeScript output filters and a folded
 * view of the command line. Scripts are also checked for the NODE_DEBUG_OPTION variable, and hints
 * are printed when the process starts. The blocking execute delegates to the promise-based one
 * with no configurator.
 */
package com.intellij.lang.javascript.buildTools.npm.rc;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.util.ProgramParametersConfigurator;
import com.intellij.javascript.debugger.CommandLineDebugConfigurator;
import com.intellij.javascript.debugger.DebugPortConfigurator;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter;
import com.intellij.javascript.nodejs.NodeStackTraceFilter;
import com.intellij.javascript.nodejs.debug.NodeLocalDebuggableRunProfileState;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.ConsoleCommandLineFolder;
import com.intellij.lang.javascript.buildTools.TypeScriptErrorConsoleFilter;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.terminal.TerminalExecutionConsole;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class NpmRunProfileState implements RunProfileState, NodeLocalDebuggableRunProfileState {

  /**
   * Serves both as the environment variable that carries debug flags and as the text searched for
   * in script bodies.
   */
  private static final String NODE_DEBUG_OPTION = "NODE_DEBUG_OPTION";

  private final NpmRunSettings myRunSettings;

  private final NodeJsInterpreter myNodeInterpreter;
  private final ExecutionEnvironment myEnvironment;

  public NpmRunProfileState(@NotNull NpmRunSettings runSettings, @NotNull ExecutionEnvironment environment) throws ExecutionException {
    // The interpreter is resolved in the constructor, so a missing interpreter fails with
    // ExecutionException before any command line is built.
    myNodeInterpreter = runSettings.getInterpreterRef().resolveNotNull(environment.getProject());
    myRunSettings = runSettings;
    myEnvironment = environment;
  }

  @Nullable
  @Override
  public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
    try {
      // The promise-based execute never defers work, so it returns an already resolved or rejected
      // promise; a PENDING state is logged as an error, and blockingGet then waits at most 10.
      // Failures it reports are rethrown as RuntimeException.
      Promise<ExecutionResult> promise = execute(null);
      if (promise.getState() == Promise.State.PENDING) {
        Logger.getInstance(NpmRunProfileState.class).error("resolved promise must be returned");
      }
      return promise.blockingGet(10);
    }
    catch (java.util.concurrent.ExecutionException | TimeoutException e) {
      throw new RuntimeException(e);
    }
  }

  @NotNull
  @Override
  public Promise<ExecutionResult> execute(@Nullable final CommandLineDebugConfigurator configurator) {
    final GeneralCommandLine commandLine;
    final ProcessHandler processHandler;
    try {
      // Failures while building the command line or creating the handler come back as a rejected
      // promise instead of a thrown exception.
      commandLine = createCommandLine(configurator);
      processHandler = NodeCommandLineUtil.createProcessHandler(commandLine, true);
    }
    catch (Exception e) {
      //noinspection ConstantConditions
      return Promises.rejectedPromise(e);
    }
    // The hint listener and termination listener are added before the console attaches, so both
    // are in place when the process start is notified.
    checkTasksForNodeDebugOption(processHandler);
    ProcessTerminatedListener.attach(processHandler);
    final ConsoleView console = createConsole(processHandler, commandLine.getWorkDirectory());
    console.attachToProcess(processHandler);
    foldCommandLine(console, processHandler);

    AnAction[] actions = AnAction.EMPTY_ARRAY;
    // Detach actions are offered only for plain runs (no debug configurator) that use a terminal
    // console; otherwise the action array stays empty.
    if (configurator == null && console instanceof TerminalExecutionConsole) {
      TerminalExecutionConsole terminalConsole = (TerminalExecutionConsole)console;
      actions = terminalConsole.detachConsoleActions(true);
    }
    //noinspection ConstantConditions
    return Promises.resolvedPromise(new DefaultExecutionResult(console, processHandler, actions));
  }

  /**
   * Splits the selected scripts by whether their text mentions NODE_DEBUG_OPTION, then waits for
   * the interpreter version before choosing the messages. The messages are written as SYSTEM
   * output on the first start notification, and the listener then removes itself so they appear
   * only once.
   */
  private void checkTasksForNodeDebugOption(@NotNull ProcessHandler processHandler) {
    VirtualFile packageJson = LocalFileSystem.getInstance().findFileByPath(myRunSettings.getPackageJsonSystemIndependentPath());
    if (packageJson == null) {
      return;
    }
    final List<String> hasNodeDebugOption = new ArrayList<>();
    final List<String> noNodeDebugOption = new ArrayList<>();
    for (String scriptName : myRunSettings.getScriptNames()) {
      if (hasNodeDebugOption(scriptName, packageJson, myEnvironment.getProject())) {
        hasNodeDebugOption.add(scriptName);
      }
      else {
        noNodeDebugOption.add(scriptName);
      }
    }
    myNodeInterpreter.provideCachedVersionOrFetch().onSuccess(version -> {
      // On Windows the reference looks like %NODE_DEBUG_OPTION%; elsewhere it looks like
      // $NODE_DEBUG_OPTION.
      String variableRefName = SystemInfo.isWindows ? ("%" + NODE_DEBUG_OPTION + "%") : ("$" + NODE_DEBUG_OPTION);
      List<String> messages = ContainerUtil.newSmartList();
      // If the version supports Node options, only scripts that still use the variable trigger one
      // notice. Otherwise each script without it gets its own example message.
      if (NodeInterpreterUtil.supportsNodeOptions(version)) {
        if (!hasNodeDebugOption.isEmpty()) {
          messages.add(variableRefName + " is no longer required for debugging npm scripts.");
        }
      }
      else if (!noNodeDebugOption.isEmpty()) {
        for (String task : noNodeDebugOption) {
          messages.add(
            "To debug the \"" + task + "\" script, make sure the " + variableRefName + " string is specified as the first argument for the " +
            "node command you'd like to debug.\n" +
            "For example:\n" +
            "  \"scripts\": {\n" +
            "    \"start\": \"node " + variableRefName + " server.js\"\n" +
            "  }"
          );
        }
      }
      if (!messages.isEmpty()) {
        processHandler.addProcessListener(new ProcessAdapter() {
          @Override
          public void startNotified(@NotNull ProcessEvent event) {
            for (String message : messages) {
              processHandler.notifyTextAvailable("\n" + message + "\n", ProcessOutputTypes.SYSTEM);
            }
            processHandler.removeProcessListener(this);
          }
        });
      }
    });
  }

  @SuppressWarnings("WeakerAccess")
  static boolean hasNodeDebugOption(@NotNull NpmRunSettings runSettings, @NotNull Project project) {
    VirtualFile packageJson = LocalFileSystem.getInstance().findFileByPath(runSettings.getPackageJsonSystemIndependentPath());
    if (packageJson == null) {
      return false;
    }
    for (String scriptName : runSettings.getScriptNames()) {
      if (hasNodeDebugOption(scriptName, packageJson, project)) {
        return true;
      }
    }
    return false;
  }

  private static boolean hasNodeDebugOption(@NotNull String scriptName, @NotNull VirtualFile packageJson, @NotNull Project project) {
    // Matches on the raw JSON text of the script value, quotes included, with a plain substring
    // test. For example "node $NODE_DEBUG_OPTION app.js" matches, and so does any other text that
    // contains the name.
    JsonProperty property = NpmScriptsUtil.findScriptProperty(project, packageJson, scriptName);
    if (property != null) {
      JsonValue value = property.getValue();
      String text = value == null ? null : value.getText();
      //noinspection SimplifiableIfStatement
      if (text != null && text.contains(NODE_DEBUG_OPTION)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private ConsoleView createConsole(@NotNull ProcessHandler processHandler, @Nullable File cwd) {
    // Each filter gets the command line's working directory, which may be null.
    ConsoleView console = NodeCommandLineUtil.createConsole(processHandler, myEnvironment.getProject(), false);
    console.addMessageFilter(new NodeStackTraceFilter(myEnvironment.getProject(), cwd));
    console.addMessageFilter(new NodeConsoleAdditionalFilter(myEnvironment.getProject(), cwd));
    console.addMessageFilter(new TypeScriptErrorConsoleFilter(myEnvironment.getProject(), cwd));
    return console;
  }

  @NotNull
  private GeneralCommandLine createCommandLine(@Nullable CommandLineDebugConfigurator configurator) throws ExecutionException {
    // Parameters added by beforeBaseConfiguring come first, before the npm-specific ones;
    // afterBaseConfiguring runs once the npm arguments are in place.
    GeneralCommandLine commandLine = NodeCommandLineUtil.createCommandLine(true);

    if (configurator != null) {
      configurator.beforeBaseConfiguring(commandLine);
    }
    if (configurator instanceof DebugPortConfigurator) {
      // For a DebugPortConfigurator, the parameters it added are joined with spaces into
      // NODE_DEBUG_OPTION and removed from the command line. For example, ["--inspect-brk=9229"]
      // becomes NODE_DEBUG_OPTION="--inspect-brk=9229", and the CLI script path added next becomes
      // the first parameter.
      commandLine.getEnvironment().put(NODE_DEBUG_OPTION, StringUtil.join(commandLine.getParametersList().getList(), " "));
      commandLine.getParametersList().clearAll();
    }
    else if (configurator != null) {
      if (SystemInfo.isWindows) {
        // For other configurators on Windows, a single space is set only when the variable is not
        // already defined, so %NODE_DEBUG_OPTION% in a script has a value.
        commandLine.getEnvironment().putIfAbsent(NODE_DEBUG_OPTION, " ");
      }
    }
    configureCommandLine(
      commandLine,
      myNodeInterpreter,
      myRunSettings.getNodeOptions(),
      myRunSettings.getPackageManagerPackageRef(),
      myRunSettings.getPackageJsonSystemDependentPath(),
      getExecutionCommand(),
      myRunSettings.getScriptNames(),
      myRunSettings.getArguments(),
      myRunSettings.getEnvData(),
      myEnvironment.getProject()
    );
    if (configurator != null) {
      configurator.afterBaseConfiguring(commandLine);
    }
    return commandLine;
  }

  /**
   * Fills the command line in this order: node options, CLI script path, command option, script
   * names, the prepend flag, then user arguments. Interpreter-specific configuration is applied
   * last. For example, options "--max-old-space-size=4096", RUN_SCRIPT with ["build"] and
   * arguments "--prod" give [--max-old-space-size=4096, cliPath, option, build,
   * --scripts-prepend-node-path=auto, --prod] for npm.
   */
  public static void configureCommandLine(@NotNull GeneralCommandLine commandLine,
                                          @NotNull NodeJsInterpreter nodeInterpreter,
                                          @NotNull String nodeOptions,
                                          @NotNull NodePackageRef npmPackageRef,
                                          @NotNull String packageJsonPath,
                                          @NotNull NpmCommand command,
                                          @NotNull List<String> scriptNames,
                                          @NotNull String scriptArguments,
                                          @NotNull EnvironmentVariablesData envData,
                                          @NotNull Project project)
    throws ExecutionException {
    commandLine.withCharset(StandardCharsets.UTF_8);

    // The process runs in the folder that contains package.json.
    File workingDirectory = new File(packageJsonPath).getParentFile();
    commandLine.withWorkDirectory(workingDirectory.getAbsolutePath());
    // User environment variables are applied before the shared Node environment settings.
    envData.configureCommandLine(commandLine, true);
    NodeCommandLineUtil.configureUsefulEnvironment(commandLine);
    commandLine.addParameters(ParametersListUtil.parse(nodeOptions.trim()));

    NodePackage pkg = NpmUtil.resolveRef(npmPackageRef, project, nodeInterpreter);
    // A package reference that cannot be resolved stops configuration with the reference's
    // identifier in the message.
    if (pkg == null) {
      throw new ExecutionException("Cannot resolve '" + npmPackageRef.getIdentifier() + "' package manager");
    }
    commandLine.addParameter(NpmUtil.getValidNpmCliJsFilePath(pkg));
    commandLine.addParameter(command.getCliOption());

    if (command == NpmCommand.RUN_SCRIPT) {
      commandLine.addParameters(scriptNames);
    }

    // The flag is added only for these four commands and only when the package manager is not
    // yarn-like.
    if (command == NpmCommand.RUN_SCRIPT || command == NpmCommand.TEST || command == NpmCommand.INSTALL || command == NpmCommand.UPDATE) {
      if (!NpmUtil.isYarnAlikePackage(pkg)) {
        commandLine.addParameter("--scripts-prepend-node-path=auto");
      }
    }

    // Macros are expanded after trimming, and blank arguments add nothing; otherwise the text is
    // split into separate parameters.
    String arguments = ProgramParametersConfigurator.expandMacros(scriptArguments.trim());
    if (!arguments.isEmpty()) {
      commandLine.addParameters(ParametersList.parse(arguments));
    }
    NodeCommandLineConfigurator.find(nodeInterpreter).configure(commandLine);
  }

  @NotNull
  private NpmCommand getExecutionCommand() {
    if (myRunSettings.getCommand() == NpmCommand.RUN_SCRIPT) {
      List<String> scripts = myRunSettings.getScriptNames();
      if (scripts.size() == 1 && "test".equals(ContainerUtil.getFirstItem(scripts))) {
        return NpmCommand.TEST;
      }
    }
    return myRunSettings.getCommand();
  }

  @Override
  public void foldCommandLine(@NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    // A project-level package reference is resolved first to decide whether the package manager is
    // yarn-like. That choice sets the displayed tool name and the form of the command option.
    NodePackageRef npmRef = NpmUtil.DESCRIPTOR.dereferenceIfProjectRef(myEnvironment.getProject(), myRunSettings.getPackageManagerPackageRef());
    boolean yarn = NpmUtil.isYarnAlikePackageRef(npmRef);

    ConsoleCommandLineFolder folder = new ConsoleCommandLineFolder(NpmManager.getNpmPackagePresentableName(yarn));
    NpmCommand command = getExecutionCommand();
    // The placeholders repeat the command line's command, scripts and expanded arguments but leave
    // out the node options and the CLI script path.
    folder.addPlaceholderText(command.getCliOption(yarn));
    if (command == NpmCommand.RUN_SCRIPT) {
      folder.addPlaceholderTexts(myRunSettings.getScriptNames());
    }
    String arguments = ProgramParametersConfigurator.expandMacros(myRunSettings.getArguments().trim());
    if (!arguments.isEmpty()) {
      folder.addPlaceholderText(arguments);
    }
    folder.foldCommandLine(consoleView, processHandler);
  }
}
