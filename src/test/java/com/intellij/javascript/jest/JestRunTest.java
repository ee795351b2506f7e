package com.intellij.javascript.jest;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.nodejs.util.NodePackage;
import example.FolderProject;
import com.intellij.openapi.util.Key;
import example.HostExample;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A Jest run (26.6.3, from target/node-tools) of a test file through the plug-in's run profile: Jest reports to the
 * plug-in's reporter, whose output the console's converter turns into the test tree.
 */
class JestRunTest {
  private static final Path JEST = Path.of("target/node-tools/node_modules/jest").toAbsolutePath();
  private static final String SUM_TEST = """
    const sum = (a, b) => a + b;
    describe('sum', () => {
      test('adds', () => expect(sum(1, 2)).toBe(3));
      test('adds. wrongly', () => expect(sum(1, 2)).toBe(4));
      test.skip('later', () => {});
    });
    test('alone', () => {});
    """;

  @TempDir
  Path dir;

  @Test
  void theTestsOfARunAreInTheTreePassedOrFailed() throws Exception {
    SMTRunnerConsoleView console = run(JEST, "", null);
    String path = dir.resolve("sum.test.js").toString();
    assertEquals("""
                   sum.test.js: failed file://%1$s
                     sum: failed suite://%2$s.sum
                       adds: passed test://%2$s.sum.adds
                       adds. wrongly: failed test://%2$s.sum.adds\\. wrongly
                       later: ignored test://%2$s.sum.later
                     alone: passed test://%2$s.alone
                   """.formatted(path, path.replace(".", "\\.")), tree(console.getResultsViewer().getTestsRootNode(), ""));
    SMTestProxy failed = console.getResultsViewer().getTestsRootNode().getChildren().get(0).getChildren().get(0).getChildren().get(1);
    assertEquals("Error: expect(received).toBe(expected) // Object.is equality\n\nExpected: 4\nReceived: 3", failed.getErrorMessage());
    assertTrue(failed.getStacktrace().startsWith("    at "), failed.getStacktrace());
  }

  @Test
  void theFailedTestsAreRunAgainAlone() throws Exception {
    SMTRunnerConsoleView console = run(JEST, "", List.of(new JestFailedTest(dir.resolve("sum.test.js").toString(), List.of("sum", "adds. wrongly"))));
    String tree = tree(console.getResultsViewer().getTestsRootNode(), "");
    assertTrue(tree.contains("adds. wrongly: failed"), tree);
    assertTrue(tree.contains("adds: ignored") && tree.contains("alone: ignored"), tree);
  }

  @Test
  void aTestFileThatCannotRunIsAFailedTestOfItsOwn() throws Exception {
    SMTRunnerConsoleView console = run(JEST, "", null, "test('a', () => {\n");
    SMTestProxy file = console.getResultsViewer().getTestsRootNode().getChildren().get(0);
    assertEquals("sum.test.js: failed", file.getName() + ": " + state(file));
    SMTestProxy error = file.getChildren().get(0);
    assertEquals("Test suite failed to run: failed", error.getName() + ": " + state(error));
    assertTrue(error.getErrorMessage().contains("SyntaxError"), error.getErrorMessage());
  }

  @Test
  void jestBefore20IsGivenTheResultsProcessor() throws Exception {
    // a Jest that says it is 19, and runs the Jest of target/node-tools
    Path jest19 = Files.createDirectories(dir.resolve("old/jest/bin"));
    Files.writeString(jest19.getParent().resolve("package.json"), "{\"name\": \"jest\", \"version\": \"19.0.2\", \"bin\": \"bin/jest.js\"}");
    Files.writeString(jest19.resolve("jest.js"), "require(" + quoted(JEST.resolve("bin/jest.js")) + ");\n");
    SMTRunnerConsoleView console = run(jest19.getParent(), "", null);
    String tree = tree(console.getResultsViewer().getTestsRootNode(), "");
    assertTrue(tree.startsWith("sum.test.js: failed"), tree);
    assertTrue(tree.contains("adds: passed") && tree.contains("adds. wrongly: failed") && tree.contains("alone: passed"), tree);
  }

  @Test
  void theKeysTypedInTheConsoleReachJestInWatchMode() throws Exception {
    ProcessHandler handler = start(JEST, "--watchAll", null, SUM_TEST).getProcessHandler();
    CountDownLatch reported = new CountDownLatch(1);
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        if (event.getText().contains("testSuiteFinished name='sum.test.js'")) {
          reported.countDown();
        }
      }
    });
    handler.startNotify();
    try {
      assertTrue(reported.await(60, TimeUnit.SECONDS), "Jest did not run the tests");
      OutputStream input = handler.getProcessInput();
      input.write('q');
      input.flush();
      assertTrue(handler.waitFor(30_000), "Jest did not quit");
      assertEquals(0, handler.getExitCode());
    }
    finally {
      handler.destroyProcess();
    }
  }

  private SMTRunnerConsoleView run(Path jestPackage, String jestOptions, List<JestFailedTest> failedTests) throws Exception {
    return run(jestPackage, jestOptions, failedTests, SUM_TEST);
  }

  private SMTRunnerConsoleView run(Path jestPackage, String jestOptions, List<JestFailedTest> failedTests, String testFileText)
    throws Exception {
    ExecutionResult result = start(jestPackage, jestOptions, failedTests, testFileText);
    result.getProcessHandler().startNotify();
    assertTrue(result.getProcessHandler().waitFor(120_000), "Jest did not finish");
    return (SMTRunnerConsoleView)result.getExecutionConsole();
  }

  private ExecutionResult start(Path jestPackage, String jestOptions, List<JestFailedTest> failedTests, String testFileText)
    throws Exception {
    HostExample.loaded();
    Files.writeString(dir.resolve("package.json"), "{}");
    Path testFile = Files.writeString(dir.resolve("sum.test.js"), testFileText);
    FolderProject project = new FolderProject(dir);
    JestRunConfiguration configuration = (JestRunConfiguration)JestConfigurationType.getInstance().createTemplateConfiguration(project);
    configuration.setRunSettings(JestRunSettings.builder()
                                   .setJestPackage(new NodePackage(jestPackage.toString()))
                                   .setWorkingDir(dir.toString())
                                   .setJestOptions(jestOptions)
                                   .setScopeKind(JestScopeKind.TEST_FILE)
                                   .setTestFilePath(testFile.toString())
                                   .build());
    ExecutionEnvironment environment =
      new ExecutionEnvironment(DefaultRunExecutor.getRunExecutorInstance(), null, null, project, configuration, null);
    JestRunProfileState state = (JestRunProfileState)configuration.getState(environment.getExecutor(), environment);
    if (failedTests != null) {
      state.setFailedTests(failedTests);
    }
    return state.execute(-1);
  }

  private static String tree(SMTestProxy proxy, String indent) {
    StringBuilder result = new StringBuilder();
    for (SMTestProxy child : proxy.getChildren()) {
      result.append(indent).append(child.getName()).append(": ").append(state(child)).append(' ').append(child.getLocationUrl()).append('\n');
      result.append(tree(child, indent + "  "));
    }
    return result.toString();
  }

  private static String state(SMTestProxy proxy) {
    return proxy.isIgnored() ? "ignored" : proxy.isPassed() ? "passed" : "failed";
  }

  private static String quoted(Path path) {
    return "'" + path.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
  }
}
