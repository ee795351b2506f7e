/*
 * Builds and starts a Node process that runs Jest, directly or through a wrapper package such as
 * Angular CLI or Vue CLI service, and connects its output to the test-runner console. execute
 * resolves the interpreter, has createCommandLine assemble the arguments, then creates the process
 * handler, the console with its filters, optional keystroke forwarding and the folded command-line
 * display. While the arguments are built, myFolder collects the short texts that foldCommandLine
 * later shows, so folding only has content once createCommandLine has run. setFailedTests must be
 * called before execute for a rerun of failed tests, because myFailedTests then replaces the
 * configured scope in both the test-name and test-path filters.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.ParametersList;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.HelperFilesLocator;
import com.intellij.javascript.jest.coverage.JestCoverageRunState;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodeConsoleAdditionalFilter;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.NodeStackTraceFilter;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.javascript.nodejs.debug.NodeLocalDebugRunProfileState;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeInterpreterUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.testFramework.navigation.JSTestLocationProvider;
import com.intellij.javascript.testing.AngularCliConfig;
import com.intellij.lang.javascript.ConsoleCommandLineFolder;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.text.SemVer;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JestRunProfileState implements RunProfileState, NodeLocalDebugRunProfileState {

  private static final Logger LOG = Logger.getInstance(JestRunProfileState.class);
  /**
   * Helper script paths, relative to the helper-files root, turned into absolute paths through
   * HelperFilesLocator when added to the command line.
   */
  private static final String TEST_RESULTS_PROCESSOR = "jest-intellij/lib/jest-intellij-test-results-processor.js";
  private static final String REPORTER = "jest-intellij/lib/jest-intellij-reporter.js";
  private static final String STDIN_FIX = "jest-intellij/lib/jest-intellij-stdin-fix.js";
  /**
   * Static and volatile, so every instance shares one empty stdin file; getOrCreateEmptyInputFile
   * creates it lazily and replaces it if it no longer exists on disk.
   */
  private static volatile File TEMP_INPUT_FILE;
  private final Project myProject;
  private final JestRunConfiguration myRunConfiguration;
  private final ExecutionEnvironment myEnvironment;
  private final NodePackage myJestPackage;
  private final JestRunSettings myRunSettings;
  @Nullable
  private final JestCoverageRunState myCoverageRunState;
  /**
   * Collects placeholder texts while createCommandLine runs; foldCommandLine uses them for the
   * shortened command line shown in the console.
   */
  private final ConsoleCommandLineFolder myFolder = new ConsoleCommandLineFolder();
  /**
   * Null for a normal run; when set, test names and test file paths come from these failed tests
   * instead of the run settings scope.
   */
  private List<JestFailedTest> myFailedTests;

  public JestRunProfileState(@NotNull JestRunConfiguration runConfiguration,
                             @NotNull ExecutionEnvironment environment,
                             @NotNull NodePackage jestPackage) {
    myProject = runConfiguration.getProject();
    myRunConfiguration = runConfiguration;
    myEnvironment = environment;
    myJestPackage = jestPackage;
    myRunSettings = runConfiguration.getRunSettings();
    // May be null; when it is not null it adds its own arguments near the end of
    // createCommandLine.
    myCoverageRunState = JestCoverageRunState.create(environment);
  }

  @Nullable
  public JestCoverageRunState getCoverageRunState() {
    return myCoverageRunState;
  }

  @Override
  @NotNull
  public ExecutionResult execute(int debugPort) throws ExecutionException {
    NodeJsInterpreter interpreter = myRunSettings.getInterpreterRef().resolveNotNull(myProject);

    GeneralCommandLine commandLine = createCommandLine(interpreter, debugPort);
    // The interpreter-specific configurator runs only after every argument and environment
    // variable has been added, so it works on the finished command line.
    NodeCommandLineConfigurator.find(interpreter).configure(commandLine);

    OSProcessHandler processHandler = NodeCommandLineUtil.createProcessHandler(commandLine, false);

    JestConsoleProperties consoleProperties = new JestConsoleProperties(
      myRunConfiguration, myEnvironment.getExecutor(), new JSTestLocationProvider(true), processHandler);
    ConsoleView consoleView = createSmtRunnerConsoleView(commandLine.getWorkDirectory(), consoleProperties);
    // The termination listener and the trailing newline are attached before the console attaches
    // to the process.
    ProcessTerminatedListener.attach(processHandler);
    JestUtil.emitNewLineToFlushTrailingOutput(processHandler);

    // Keystroke forwarding, like the stdin helper script in createCommandLine, is used only for a
    // non-terminal command line.
    if (!NodeCommandLineUtil.isTerminalCommandLine(commandLine)) {
      sendInput(processHandler, consoleView);
    }

    consoleView.attachToProcess(processHandler);
    // Folding runs after the console is attached and uses the placeholder texts collected during
    // createCommandLine.
    foldCommandLine(consoleView, processHandler);

    DefaultExecutionResult executionResult = new DefaultExecutionResult(consoleView, processHandler);
    // The restart action reruns the failed tests; a rerun supplies them to a new state through
    // setFailedTests.
    executionResult.setRestartActions(new AnAction[]{consoleProperties.createRerunFailedTestsAction(consoleView)});
    return executionResult;
  }

  public void setFailedTests(@NotNull List<JestFailedTest> failedTests) {
    myFailedTests = failedTests;
  }

  @NotNull
  public JestRunSettings getRunSettings() {
    return myRunSettings;
  }

  /**
   * Casts assume the console built by createSmtRunnerConsoleView is an SMTRunnerConsoleView
   * wrapping a ConsoleViewImpl; any other console type throws ClassCastException.
   */
  private static void sendInput(@NotNull OSProcessHandler processHandler, @NotNull ConsoleView consoleView) {
    SMTRunnerConsoleView testConsole = (SMTRunnerConsoleView)consoleView;
    ConsoleViewImpl consoleImpl = (ConsoleViewImpl)testConsole.getConsole();
    Editor editor = consoleImpl.getEditor();
    if (editor == null) {
      LOG.warn("Cannot send input to jest process: no editor");
      return;
    }
    // Keys that produce no typed character are looked up in this map on release, and the mapped
    // value is written to the process as it stands; only backspace differs between Windows and
    // other systems.
    Map<Integer, Integer> keyCodeMapping = ContainerUtil.newHashMap(
      Pair.create(KeyEvent.VK_DOWN, 1792834),
      Pair.create(KeyEvent.VK_LEFT, 1792836),
      Pair.create(KeyEvent.VK_RIGHT, 1792835),
      Pair.create(KeyEvent.VK_UP, 1792833),
      Pair.create(KeyEvent.VK_BACK_SPACE, SystemInfo.isWindows ? 8 : 127),
      Pair.create(KeyEvent.VK_ENTER, 13),
      Pair.create(KeyEvent.VK_ESCAPE, 27)
    );
    editor.getContentComponent().addKeyListener(new KeyAdapter() {

      @Override
      public void keyTyped(KeyEvent event) {
        // Typed characters are sent directly; a '\0' key char is skipped so that keys already
        // handled in keyReleased do not also send a zero.
        if (event.getKeyChar() != '\0') {
          sendCode(event.getKeyChar());
        }
      }

      @Override
      public void keyReleased(KeyEvent event) {
        Integer newKeyCode = keyCodeMapping.get(event.getKeyCode());
        if (newKeyCode != null) {
          sendCode(newKeyCode);
        }
      }

      private void sendCode(int keyCode) {
        // Nothing is written once the process has ended or if it has no input stream, and a failed
        // write is only logged, so typing never throws into the editor.
        if (!processHandler.isProcessTerminated()) {
          OutputStream input = processHandler.getProcessInput();
          if (input != null) {
            try {
              input.write(keyCode);
              input.flush();
            }
            catch (IOException e) {
              LOG.warn("Failed to send input to jest process", e);
            }
          }
        }
      }
    });
  }

  @NotNull
  private GeneralCommandLine createCommandLine(@NotNull NodeJsInterpreter interpreter, int debugPort) throws ExecutionException {
    GeneralCommandLine commandLine = NodeCommandLineUtil.createCommandLine(SystemInfo.isWindows ? false : null);
    // On Windows with a non-terminal command line, stdin is redirected from the shared empty file.
    if (SystemInfo.isWindows && !NodeCommandLineUtil.isTerminalCommandLine(commandLine)) {
      commandLine.withInput(getOrCreateEmptyInputFile());
    }

    commandLine.setCharset(StandardCharsets.UTF_8);

    String workingDir = myRunSettings.getWorkingDirSystemDependentPath();
    // An empty working directory setting leaves the command line's default working directory
    // unchanged.
    if (!workingDir.isEmpty()) {
      commandLine.setWorkDirectory(workingDir);
    }

    // Node options are split shell-style after trimming and passed with the debug port to the
    // debugging setup, which places them ahead of the script path.
    List<String> nodeOptionList = ParametersListUtil.parse(myRunSettings.getNodeOptions().trim());
    NodeCommandLineUtil.addNodeOptionsForDebugging(commandLine, nodeOptionList, debugPort, true, interpreter, true);

    if (!NodeCommandLineUtil.isTerminalCommandLine(commandLine)) {
      // The stdin helper is preloaded with --require, so it comes before the Jest entry script
      // among the arguments.
      commandLine.addParameters("--require", HelperFilesLocator.resolvePathForExecution(STDIN_FIX));
    }
    commandLine.addParameter(JestUtil.getJestMainJsFile(myJestPackage).getAbsolutePath());
    String packageName = myJestPackage.getName();
    // For Angular CLI the fold shows "ng test", and a project name is added only when the context
    // file lies in a project of the angular config; for example the arguments become "main.js test
    // my-app".
    if ("@angular/cli".equals(packageName)) {
      myFolder.addPlaceholderTexts("ng", "test");
      commandLine.addParameter("test");
      String contextAngularProjectName = findContextAngularProject();
      if (contextAngularProjectName != null) {
        commandLine.addParameter(contextAngularProjectName);
        myFolder.addPlaceholderText(contextAngularProjectName);
      }
    }
    else {
      // For every other package the fold starts with the package name; Vue CLI service also needs
      // its "test:unit" subcommand.
      myFolder.addPlaceholderText(packageName);
      if ("@vue/cli-service".equals(packageName)) {
        commandLine.addParameter("test:unit");
        myFolder.addLastParameterFrom(commandLine);
      }
    }

    configureEnvironment(commandLine);

    // The emptiness check trims the path but the untrimmed path is passed; the fold shows only the
    // file name, so /a/b/jest.config.js is displayed as --config=jest.config.js.
    if (!myRunSettings.getConfigFileSystemDependentPath().trim().isEmpty()) {
      commandLine.addParameter("--config");
      commandLine.addParameter(myRunSettings.getConfigFileSystemDependentPath());
      myFolder.addPlaceholderTexts("--config=" + PathUtil.getFileName(myRunSettings.getConfigFileSystemDependentPath()));
    }

    if (StringUtil.isNotEmpty(myRunSettings.getJestOptions())) {
      String[] options = ParametersList.parse(myRunSettings.getJestOptions());
      commandLine.addParameters(options);
      myFolder.addPlaceholderTexts(options);
    }

    // A port of -1 means no debugging; with a debugger attached, --runInBand keeps all tests in
    // the single process being debugged.
    if (debugPort != -1) {
      commandLine.addParameter("--runInBand");
      myFolder.addLastParameterFrom(commandLine);
    }

    if (myRunConfiguration.isOptionUpdateSnapshot()) {
      commandLine.addParameter("--updateSnapshot");
      myFolder.addLastParameterFrom(commandLine);
      // Snapshot updating is one-shot: the option is cleared as soon as it is added, so later runs
      // do not update snapshots unless it is set again.
      myRunConfiguration.clearOptionUpdateSnapshot();
    }

    commandLine.addParameter("--colors");

    // A version is read only for the jest or jest-cli packages, and wrappers get null, which
    // counts as new; for example 19.0.2 selects the results processor while 20.0.0 or null selects
    // the reporter plus --verbose.
    SemVer jestVersion = JestUtil.isJestOrJestCliPackage(packageName) ? myJestPackage.getVersion() : null;
    if (jestVersion == null || jestVersion.isGreaterOrEqualThan(20, 0, 0)) {
      commandLine.addParameter("--reporters");
      commandLine.addParameter(HelperFilesLocator.resolvePathForExecution(REPORTER));
      commandLine.addParameter("--verbose");
    }
    else {
      commandLine.addParameter("--testResultsProcessor");
      commandLine.addParameter(HelperFilesLocator.resolvePathForExecution(TEST_RESULTS_PROCESSOR));
    }

    if (myCoverageRunState != null) {
      myCoverageRunState.configure(commandLine);
    }

    JestScopeKind scopeKind = myRunSettings.getScopeKind();
    String testNamePattern = getTestNamePattern(scopeKind);
    if (testNamePattern != null) {
      commandLine.addParameter("--testNamePattern=" + testNamePattern);
      // The fold shows the first failed test's names, or the configured names, with "|..."
      // appended when more than one failed test is rerun, for example "--testNamePattern=Suite
      // a|...".
      JestFailedTest failedTest = ContainerUtil.getFirstItem(myFailedTests);
      List<String> anyTestName = failedTest != null ? failedTest.getTestNames() : myRunSettings.getTestNames();
      String extra = myFailedTests != null && myFailedTests.size() > 1 ? "|..." : "";
      myFolder.addPlaceholderTexts("--testNamePattern=" + StringUtil.join(anyTestName, " ") + extra);
    }
    List<String> testFilePaths = getTestFilePaths(scopeKind, interpreter);
    if (testFilePaths != null) {
      // Supported versions get exact paths in system-independent form; older ones get one combined
      // regex through --testPathPattern.
      if (isRunTestsByPathSupported(jestVersion)) {
        commandLine.addParameter("--runTestsByPath");
        commandLine.addParameters(ContainerUtil.map(testFilePaths, path -> FileUtil.toSystemIndependentName(path)));
      }
      else {
        commandLine.addParameters("--testPathPattern=" + getTestFilePathPattern(testFilePaths));
      }
      // Only TEST_FILE scope adds the test file's name to the fold, even though SUITE and TEST
      // scopes also restrict the path.
      if (scopeKind == JestScopeKind.TEST_FILE) {
        myFolder.addPlaceholderText(PathUtil.getFileName(myRunSettings.getTestFileSystemDependentPath()));
      }
    }

    return commandLine;
  }

  @Nullable
  private String findContextAngularProject() {
    String workingDir = myRunSettings.getWorkingDirSystemDependentPath();
    if (FileUtil.isAbsolute(workingDir)) {
      AngularCliConfig config = AngularCliConfig.findProjectConfig(new File(workingDir));
      if (config != null) {
        VirtualFile contextFile = JestUtil.findContextFile(myRunSettings);
        if (contextFile != null) {
          return config.getProjectContainingFile(contextFile);
        }
      }
    }
    return null;
  }

  /**
   * Angular CLI never gets --runTestsByPath; a null version, including one not found under a
   * react-scripts-family package, counts as supported, otherwise 22.0.0 or higher is required.
   */
  private boolean isRunTestsByPathSupported(@Nullable SemVer jestVersion) {
    if (myJestPackage.nameMatches("@angular/cli")) {
      return false;
    }
    if (jestVersion == null && JestUtil.isReactScriptsFamilyPackage(myJestPackage)) {
      // look up the jest version bundled under the package's node_modules
      VirtualFile pkgRoot = LocalFileSystem.getInstance().findFileByPath(myJestPackage.getSystemIndependentPath());
      if (pkgRoot != null) {
        ResolvedModuleInfo info = NodeModuleSearchUtil.resolveModuleFromNodeModulesDir(
          pkgRoot, "jest", NodeModuleDirectorySearchProcessor.PROCESSOR);
        if (info != null) {
          jestVersion = new NodePackage(info.getModuleSourceRoot().getPath()).getVersion();
        }
      }
    }

    return jestVersion == null || jestVersion.isGreaterOrEqualThan(22, 0, 0);
  }

  @Nullable
  private List<String> getTestFilePaths(@NotNull JestScopeKind scopeKind, @NotNull NodeJsInterpreter interpreter) {
    // Failed-test paths are converted to the interpreter's view of the file system, and the
    // HashSet drops duplicates, so two failed tests in one file give one path but the original
    // order is not kept.
    if (myFailedTests != null) {
      List<String> paths = ContainerUtil.map(
        myFailedTests,
        failedTest -> NodeInterpreterUtil.convertLocalPathToRemote(failedTest.getTestFilePath(), interpreter)
      );
      return new ArrayList<>(new HashSet<>(paths)); // remove duplicates
    }
    // Only TEST_FILE, SUITE and TEST scopes narrow the run to a single file; other scopes return
    // null and add no path filter.
    if (scopeKind != JestScopeKind.TEST_FILE && scopeKind != JestScopeKind.SUITE && scopeKind != JestScopeKind.TEST) {
      return null;
    }
    return Collections.singletonList(
      NodeInterpreterUtil.convertLocalPathToRemote(myRunSettings.getTestFileSystemDependentPath(), interpreter)
    );
  }

  @NotNull
  private static String getTestFilePathPattern(@NotNull List<String> testFilePaths) {
    // One path goes to JestUtil's pattern; several are escaped and joined as one anchored
    // alternation, for example paths a and b give "^(a|b)$" with each path escaped.
    return testFilePaths.size() == 1
           ? JestUtil.getTestFilePathPattern(testFilePaths.get(0))
           : "^(" + StringUtil.join(testFilePaths, JestUtil::escapeJavaScriptRegexp, "|") + ")$";
  }

  @Nullable
  private String getTestNamePattern(@NotNull JestScopeKind testKind) {
    // Failed tests take priority over the configured scope.
    if (myFailedTests != null) {
      return getTestNamesPattern(ContainerUtil.map(myFailedTests, failedTest -> failedTest.getTestNames()));
    }

    if (JestScopeKind.SUITE == testKind) {
      // A suite matches by prefix with a trailing space, so names ["Outer", "Inner"] give "^Outer
      // Inner " and match every test inside that suite but not a suite named "Outer Inner2".
      return "^" + JestUtil.escapeJavaScriptRegexp(StringUtil.join(myRunSettings.getTestNames(), " ")) + " ";
    }

    if (JestScopeKind.TEST == testKind) {
      // A single test uses the fully anchored form, so only that exact full name matches.
      return getTestNamesPattern(Collections.singletonList(myRunSettings.getTestNames()));
    }

    return null;
  }

  @NotNull
  private static String getTestNamesPattern(@NotNull List<List<String>> testNames) {
    List<String> patterns = ContainerUtil.map(testNames, testFqn -> {
      // Names whose escaping yields null are dropped before joining.
      List<String> escaped = ContainerUtil.mapNotNull(testFqn, name -> JestUtil.escapeJavaScriptRegexp(name));
      return StringUtil.join(escaped, " ");
    });
    if (patterns.isEmpty()) {
      // An empty list gives "$^" rather than an empty pattern, because an empty regex would match
      // every test name.
      return "$^";
    }
    String result = patterns.size() == 1 ? patterns.get(0) : "((" + StringUtil.join(patterns, ")|(") + "))";
    // Anchoring both ends means each pattern must match the whole test name. For example, names
    // ["a", "b"] and ["c"] give "^((a b)|(c))$", each name regex-escaped and joined by a single
    // space.
    return "^" + result + "$";
  }

  @Nullable
  private static File getOrCreateEmptyInputFile() {
    File input = TEMP_INPUT_FILE;
    // The cached file is reused only while it still exists; if creation fails the method returns
    // whatever input now holds, the stale file or null, and caches that value.
    if (input == null || !input.isFile()) {
      try {
        input = FileUtil.createTempFile("intellij-jest-empty-input", null, true);
      }
      catch (IOException e) {
        LOG.warn("jest: cannot create temp file", e);
      }
      TEMP_INPUT_FILE = input;
    }
    return input;
  }

  private void configureEnvironment(@NotNull GeneralCommandLine commandLine) {
    // User environment variables are applied first, then the common Node variables, then the
    // package and registry-specific entries, which are put afterwards and so override earlier
    // values with the same key.
    myRunSettings.getEnvData().configureCommandLine(commandLine, true);
    NodeCommandLineUtil.configureUsefulEnvironment(commandLine);
    if (JestUtil.isReactScriptsFamilyPackage(myJestPackage)) {
      // React-scripts-family packages get CI=1.
      commandLine.getEnvironment().put("CI", "1");
    }
    // The registry key defaults to true; only when it is switched off does the helper receive the
    // flag that disables its jasmine reporter.
    if (!Registry.is("jest.test.tree.use.jasmine.reporter", true)) {
      commandLine.getEnvironment().put("_JB_INTELLIJ_JASMINE_REPORTER_DISABLED", Boolean.toString(true));
    }
  }

  @NotNull
  private ConsoleView createSmtRunnerConsoleView(@Nullable File workingDirectory, @NotNull JestConsoleProperties consoleProperties) {
    ConsoleView consoleView = SMTestRunnerConnectionUtil.createConsole(consoleProperties.getTestFrameworkName(), consoleProperties);
    // The Node stack-trace filter is added to the properties before their filters are copied to
    // the console, so it is included in the loop below.
    consoleProperties.addStackTraceFilter(new NodeStackTraceFilter(myProject, workingDirectory));
    for (Filter filter : consoleProperties.getStackTrackFilters()) {
      consoleView.addMessageFilter(filter);
    }
    consoleView.addMessageFilter(new NodeConsoleAdditionalFilter(myProject, workingDirectory));
    consoleView.addMessageFilter(new JestFilter());
    // Registering with the project disposes the console when the project is disposed.
    Disposer.register(myProject, consoleView);
    return consoleView;
  }

  @Override
  public void foldCommandLine(@NotNull ConsoleView consoleView, @NotNull ProcessHandler processHandler) {
    myFolder.foldCommandLine(consoleView, processHandler);
  }
}
