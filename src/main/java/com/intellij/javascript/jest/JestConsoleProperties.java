/*
 * Sets up the test console of a Jest run and lets the user run its failed tests again. The events
 * converter built here adds a listener to the test events processor. That listener empties the
 * failed-test list when testing starts and appends each failed test that is not a suite. Once the
 * process has terminated, the rerun action reads that list and turns each entry's location path
 * into a file plus a chain of names. It then restarts a run profile that wraps the original
 * configuration and passes those tests to its state. The list is shared between the listener and
 * the action.
 */
package com.intellij.javascript.jest;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter;
import com.intellij.execution.testframework.sm.runner.SMTestLocator;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.javascript.testing.JsTestConsoleProperties;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The test console of a Jest run: the tests are found by the location URLs of the reporter, which start with the
 * path of the test file, and the failed ones can be run again once the run is over.
 */
public class JestConsoleProperties extends JsTestConsoleProperties {
  private static final String FRAMEWORK_NAME = "JestJavaScriptTestRunner";

  @NotNull private final JestRunConfiguration myConfiguration;
  @NotNull private final SMTestLocator myLocator;
  /**
   * Process of this run; the rerun action stays disabled until it has terminated.
   */
  @NotNull private final ProcessHandler myProcessHandler;
  /**
   * The tests that failed in this run so far, in the order they failed.
   */
  @NotNull private final List<SMTestProxy> myFailedTests = ContainerUtil.createLockFreeCopyOnWriteList();

  public JestConsoleProperties(@NotNull JestRunConfiguration configuration,
                               @NotNull Executor executor,
                               @NotNull SMTestLocator locator,
                               @NotNull ProcessHandler processHandler) {
    super(configuration, FRAMEWORK_NAME, executor);
    myConfiguration = configuration;
    myLocator = locator;
    myProcessHandler = processHandler;
  }

  @Nullable
  @Override
  public SMTestLocator getTestLocator() {
    return myLocator;
  }

  @Override
  public OutputToGeneralTestEventsConverter createTestEventsConverter(@NotNull String testFrameworkName,
                                                                      @NotNull TestConsoleProperties consoleProperties) {
    return new JSTestEventsConverter(this) {
      @Override
      public void setProcessor(@Nullable GeneralTestEventsProcessor processor) {
        // The listener is registered before the processor is handed to the superclass; a null
        // processor gets no listener but is still passed on.
        if (processor != null) {
          processor.addEventsListener(new SMTRunnerEventsAdapter() {
            @Override
            public void onTestingStarted(@NotNull SMTestProxy.SMRootTestProxy testsRoot) {
              // Each start of testing empties the list, so it only holds failures of the latest
              // run.
              myFailedTests.clear();
            }

            @Override
            public void onTestFailed(@NotNull SMTestProxy test) {
              // Suites are skipped so that only individual tests are recorded for the rerun.
              if (!test.isSuite()) {
                myFailedTests.add(test);
              }
            }
          });
        }
        super.setProcessor(processor);
      }
    };
  }

  /**
   * The action running the failed tests of this run again, with the same configuration.
   */
  @NotNull
  public AnAction createRerunFailedTestsAction(@NotNull ConsoleView consoleView) {
    // The console view is not consulted; each call makes a new action that reads the shared
    // failure list.
    return new RerunFailedTestsAction();
  }

  /**
   * Converts recorded failures into file-plus-names pairs, e.g. path ["/app/a.test.js", "math",
   * "adds"] gives file "/app/a.test.js" and names ["math", "adds"]. Entries with no path or with
   * only the file are dropped, so the result may be shorter than the list, or empty.
   */
  @NotNull
  private List<JestFailedTest> getFailedTests() {
    List<JestFailedTest> result = new ArrayList<>();
    for (SMTestProxy test : myFailedTests) {
      List<String> path = JestUtil.getTestLocationPath(test);
      // the location path is the test file followed by the names of the suites and of the test
      if (path != null && path.size() > 1) {
        // subList is a view of path; JestFailedTest copies it into a list of its own.
        result.add(new JestFailedTest(path.get(0), path.subList(1, path.size())));
      }
    }
    return result;
  }

  private final class RerunFailedTestsAction extends AnAction {
    private RerunFailedTestsAction() {
      super("Rerun Failed Tests", "Run the tests that failed again", null);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
      // The list may still hold entries that getFailedTests later drops, so actionPerformed checks
      // again.
      e.getPresentation().setEnabled(myProcessHandler.isProcessTerminated() && !myFailedTests.isEmpty());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      List<JestFailedTest> failedTests = getFailedTests();
      // Nothing to run when no failure had a usable location path.
      if (failedTests.isEmpty()) {
        return;
      }
      Project project = myConfiguration.getProject();
      // Uses the same executor as this run, so a run made with another executor is rerun with that
      // executor.
      ExecutionEnvironment environment = new ExecutionEnvironmentBuilder(project, getExecutor())
        .runProfile(new FailedTestsRunProfile(myConfiguration, failedTests))
        .build();
      // The restarted environment asks FailedTestsRunProfile.getState for what to run.
      ExecutionManager.getInstance(project).restartRunProfile(environment);
    }
  }

  /**
   * The configuration narrowed to the failed tests.
   */
  private static final class FailedTestsRunProfile implements RunProfile {
    @NotNull private final JestRunConfiguration myConfiguration;
    @NotNull private final List<JestFailedTest> myFailedTests;

    private FailedTestsRunProfile(@NotNull JestRunConfiguration configuration, @NotNull List<JestFailedTest> failedTests) {
      myConfiguration = configuration;
      myFailedTests = failedTests;
    }

    @Nullable
    @Override
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
      // Only a JestRunProfileState gets the failed tests; any other state, or null, is returned
      // unchanged.
      RunProfileState state = myConfiguration.getState(executor, environment);
      if (state instanceof JestRunProfileState) {
        ((JestRunProfileState)state).setFailedTests(myFailedTests);
      }
      return state;
    }

    @NotNull
    @Override
    public String getName() {
      // E.g. a configuration named "Jest" gives "Jest (failed tests)".
      return myConfiguration.getName() + " (failed tests)";
    }

    @Nullable
    @Override
    public Icon getIcon() {
      return myConfiguration.getIcon();
    }
  }
}
