/*
 * Runs Jest from target/node-tools over a generated sum.test.js through JestRunProfileState and
 * checks the test-tree messages it prints. start() writes an empty package.json and the test file
 * into a temporary directory, builds a Jest template configuration scoped to that file and
 * executes its state, optionally limited to earlier failed tests. run() collects standard output
 * until the process ends, and messages() reduces it to comparable message bodies. The tests cover
 * a normal run, reruns of failed tests, a file that cannot parse, an old Jest version and keys
 * typed in watch mode.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputType;
import com.intellij.execution.runners.ExecutionEnvironment;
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A Jest run (26.6.3, from target/node-tools) of a test file through the plug-in's run profile: Jest reports to the
 * plug-in's reporter, which prints the service messages of the test tree.
 */
class JestRunTest {
  /**
   * Resolved against the working directory of the test JVM, so the tests must run from the
   * directory that holds target.
   */
  private static final Path JEST = Path.of("target/node-tools/node_modules/jest").toAbsolutePath();
  /**
   * Two passing tests, one failing (3 is not 4) and one skipped, with alone outside the describe
   * block; "adds. wrongly" starts with the name adds, which the rerun tests rely on.
   */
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
  void theTestsOfARunAreReportedPassedFailedOrIgnored() throws Exception {
    String path = dir.resolve("sum.test.js").toString();
    String url = path.replace(".", "\\.");
    assertEquals(List.of("testSuiteStarted name='sum.test.js' locationHint='file://" + path + "'",
                         "testSuiteStarted name='sum' locationHint='suite://" + url + ".sum'",
                         "testStarted name='adds' locationHint='test://" + url + ".sum.adds'",
                         "testFinished name='adds'",
                         "testStarted name='adds. wrongly' locationHint='test://" + url + ".sum.adds\\. wrongly'",
                         "testFailed name='adds. wrongly' message='Error: expect(received).toBe(expected) // Object.is equality|n|nExpected: 4|nReceived: 3'" +
                         " details='    at Object.<anonymous> (" + path + ":4:49)'",
                         "testFinished name='adds. wrongly'",
                         "testStarted name='later' locationHint='test://" + url + ".sum.later'",
                         "testIgnored name='later' message='pending'",
                         "testFinished name='later'",
                         "testSuiteFinished name='sum'",
                         "testStarted name='alone' locationHint='test://" + url + ".alone'",
                         "testFinished name='alone'",
                         "testSuiteFinished name='sum.test.js'"), messages(run(JEST, "", null)));
  }

  @Test
  void theFailedTestsAreRunAgainAlone() throws Exception {
    // Only sum > adds. wrongly is rerun: it must run and fail again, while adds and alone are
    // reported ignored with the message pending.
    List<String> messages = messages(run(JEST, "", List.of(new JestFailedTest(dir.resolve("sum.test.js").toString(), List.of("sum", "adds. wrongly")))));
    assertTrue(messages.contains("testFinished name='adds. wrongly'") && messages.stream().anyMatch(m -> m.startsWith("testFailed name='adds. wrongly'")),
               messages.toString());
    assertTrue(messages.containsAll(List.of("testIgnored name='adds' message='pending'", "testIgnored name='alone' message='pending'")), messages.toString());
  }

  @Test
  void twoFailedTestsAreRunAgainWithoutTheTestsWhoseNamesBeginLikeOne() throws Exception {
    String path = dir.resolve("sum.test.js").toString();
    // With adds and alone rerun, "adds. wrongly" must be reported ignored even though its name
    // begins with adds, so the selection must not treat adds as a prefix.
    List<String> messages = messages(run(JEST, "", List.of(new JestFailedTest(path, List.of("sum", "adds")),
                                                           new JestFailedTest(path, List.of("alone")))));
    assertTrue(messages.containsAll(List.of("testFinished name='adds'", "testFinished name='alone'")), messages.toString());
    assertTrue(messages.contains("testIgnored name='adds. wrongly' message='pending'"), messages.toString());
  }

  @Test
  void aTestFileThatCannotRunIsAFailedTestOfItsOwn() throws Exception {
    // An unclosed test call keeps the file from parsing; the file suite then holds one failed test
    // named "Test suite failed to run", located at the file itself, whose message mentions
    // SyntaxError.
    List<String> messages = messages(run(JEST, "", null, "test('a', () => {\n"));
    String url = "file://" + dir.resolve("sum.test.js");
    assertEquals(List.of("testSuiteStarted name='sum.test.js' locationHint='" + url + "'",
                         "testStarted name='Test suite failed to run' locationHint='" + url + "'"), messages.subList(0, 2));
    assertTrue(messages.get(2).startsWith("testFailed name='Test suite failed to run' message='") && messages.get(2).contains("SyntaxError"),
               messages.get(2));
  }

  @Test
  void jestBefore20IsGivenTheResultsProcessor() throws Exception {
    // a Jest that says it is 19, and runs the Jest of target/node-tools
    Path jest19 = Files.createDirectories(dir.resolve("old/jest/bin"));
    Files.writeString(jest19.getParent().resolve("package.json"), "{\"name\": \"jest\", \"version\": \"19.0.2\", \"bin\": \"bin/jest.js\"}");
    Files.writeString(jest19.resolve("jest.js"), "require(" + quoted(JEST.resolve("bin/jest.js")) + ");\n");
    // The run must still open with the file suite and finish all three tests with the failure, as
    // the current Jest does.
    List<String> messages = messages(run(jest19.getParent(), "", null));
    assertTrue(messages.get(0).startsWith("testSuiteStarted name='sum.test.js'"), messages.toString());
    assertTrue(messages.containsAll(List.of("testFinished name='adds'", "testFinished name='adds. wrongly'", "testFinished name='alone'")) &&
               messages.stream().anyMatch(m -> m.startsWith("testFailed name='adds. wrongly'")), messages.toString());
  }

  @Test
  void theKeysTypedInTheConsoleReachJestInWatchMode() throws Exception {
    // Watch mode keeps Jest running, so the test waits until the file suite is reported, types q
    // into the process input and expects exit code 0 within 30 seconds; the process is destroyed
    // in any case so a hanging Jest does not outlive the test.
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
    // startNotify comes after the listener is added, so no output is missed before the listener is
    // in place.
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

  private String run(Path jestPackage, String jestOptions, List<JestFailedTest> failedTests) throws Exception {
    return run(jestPackage, jestOptions, failedTests, SUM_TEST);
  }

  /** The standard output of the run. */
  private String run(Path jestPackage, String jestOptions, List<JestFailedTest> failedTests, String testFileText) throws Exception {
    ProcessHandler handler = start(jestPackage, jestOptions, failedTests, testFileText).getProcessHandler();
    // A StringBuffer because output events may arrive on a reader thread other than the one that
    // reads the result after waitFor.
    StringBuffer output = new StringBuffer();
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
        if (ProcessOutputType.isStdout(outputType)) output.append(event.getText());
      }
    });
    handler.startNotify();
    // A run that does not end within 120 seconds fails the test instead of hanging it.
    assertTrue(handler.waitFor(120_000), "Jest did not finish");
    return output.toString();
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
      // Failed tests are set on the state before execute starts the process.
      state.setFailedTests(failedTests);
    }
    return state.execute(-1);
  }

  /** The service messages of the output, without their durations and with the first line of their stack traces only. */
  private static List<String> messages(String output) {
    // Lines count only when they open with ##teamcity[ and end with ]; in details the lazy group
    // keeps what comes before the first |n, the escaped newline, and drops the rest up to the
    // final quote, so details='    at A|n    at B' becomes details='    at A'.
    return Arrays.stream(output.split("\n"))
      .filter(line -> line.startsWith("##teamcity[") && line.endsWith("]"))
      .map(line -> line.substring("##teamcity[".length(), line.length() - 1).replaceAll(" duration='\\d+'", "").replaceAll(" details='(.*?)\\|n.*'$", " details='$1'"))
      .toList();
  }

  private static String quoted(Path path) {
    // Escapes backslashes first and single quotes second for a single-quoted JavaScript string, so
    // a path such as C:\x is written as C:\\x and survives the script's own unescaping.
    return "'" + path.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
  }
}
