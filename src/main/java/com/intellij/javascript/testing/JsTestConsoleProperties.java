/*
 * Console properties for JavaScript test runs that collect stack-trace filters and use them to
 * locate a failing line, plus an events converter that hooks into the test events processor.
 * Filters added through addStackTraceFilter land in one CompositeFilter. The converter keeps that
 * same instance and, when a processor is set, registers it with JSTestFailedLineManager together
 * with the filter. getErrorNavigatable later asks that manager for a test's failed line. When the
 * location provider reports URLs that begin with the test file path, the converter also writes
 * each test's state under a URL with the first dot-separated segment removed.
 */
package com.intellij.javascript.testing;

import com.intellij.execution.Executor;
import com.intellij.execution.Location;
import com.intellij.execution.TestStateStorage;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.filters.CompositeFilter;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.testframework.TestConsoleProperties;
import com.intellij.execution.testframework.sm.SMCustomMessagesParsing;
import com.intellij.execution.testframework.sm.runner.GeneralTestEventsProcessor;
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.javascript.testFramework.navigation.JSTestLocationProvider;
import com.intellij.javascript.testFramework.util.EscapeUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.pom.Navigatable;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JsTestConsoleProperties extends SMTRunnerConsoleProperties implements SMCustomMessagesParsing {
  /**
   * Shared by reference with converters built from these properties, so a filter added after a
   * converter exists is still seen through it.
   */
  private final CompositeFilter myStackTraceFilter;

  public JsTestConsoleProperties(@NotNull RunConfiguration config,
                                 @NotNull String testFrameworkName,
                                 @NotNull Executor executor) {
    super(config, testFrameworkName, executor);
    myStackTraceFilter = new CompositeFilter(config.getProject());
  }

  public void addStackTraceFilter(@NotNull Filter filter) {
    myStackTraceFilter.addFilter(filter);
  }

  public @NotNull List<Filter> getStackTrackFilters() {
    return myStackTraceFilter.getFilters();
  }

  @Override
  public @Nullable Navigatable getErrorNavigatable(@NotNull Location<?> location, @NotNull String stacktrace) {
    // With no filters registered, the failed-line lookup is skipped and the default navigation is
    // used.
    if (myStackTraceFilter.isEmpty()) {
      return null;
    }

    final JSTestFailedLineManager manager = JSTestFailedLineManager.getInstance(getProject());
    // Null when the manager resolves no failed line for the test's element.
    final JSTestFailedLineManager.ResolveResult result = manager.findFailedLineForTest(location.getPsiElement());
    return result != null ? result.getDescriptor() : null;
  }

  @Override
  public OutputToGeneralTestEventsConverter createTestEventsConverter(@NotNull String testFrameworkName,
                                                                      @NotNull TestConsoleProperties consoleProperties) {
    // The cast requires the properties to be a JsTestConsoleProperties; any other type throws
    // ClassCastException.
    return new JSTestEventsConverter((JsTestConsoleProperties) consoleProperties);
  }

  public static class JSTestEventsConverter extends OutputToGeneralTestEventsConverter {
    private final Project myProject;
    private final Filter myStackTraceFilter;
    private final boolean myLocationUrlStartedWithTestFilePath;

    protected JSTestEventsConverter(@NotNull JsTestConsoleProperties consoleProperties) {
      // Stdin is always disabled for this converter.
      super(consoleProperties.getTestFrameworkName(), false);
      myProject = consoleProperties.getProject();
      myStackTraceFilter = consoleProperties.myStackTraceFilter;
      // Only a JSTestLocationProvider can turn on prefix stripping; any other locator leaves it
      // off.
      if (consoleProperties.getTestLocator() instanceof JSTestLocationProvider) {
        final JSTestLocationProvider provider = (JSTestLocationProvider)consoleProperties.getTestLocator();
        myLocationUrlStartedWithTestFilePath = provider.isLocationUrlStartedWithTestFilePath();
      }
      else {
        myLocationUrlStartedWithTestFilePath = false;
      }
    }

    /**
     * Creates a converter without project, stack trace filter or location handling;
     * {@code stdinEnabled} is ignored.
     */
    @Deprecated
    public JSTestEventsConverter(String testFrameworkName, boolean stdinEnabled) {
      super(testFrameworkName, false);
      myProject = null;
      myStackTraceFilter = null;
      myLocationUrlStartedWithTestFilePath = false;
    }

    @Override
    public void setProcessor(@Nullable GeneralTestEventsProcessor processor) {
      // Converters from the deprecated constructor have no project or filter, so they skip the
      // registration and only hand the processor to the superclass. Registration is done before
      // super.setProcessor is called.
      if (processor != null && myProject != null && myStackTraceFilter != null) {
        JSTestFailedLineManager.getInstance(myProject).onTestConfigurationStarted(processor, myStackTraceFilter);
        if (myLocationUrlStartedWithTestFilePath) {
          registerLocationUrlWithoutTestFilePath(processor);
        }
      }

      super.setProcessor(processor);
    }

    /**
     * Listens for finished, failed and ignored tests and for finished suites, and records each
     * one's state under the stripped URL.
     */
    private void registerLocationUrlWithoutTestFilePath(@NotNull GeneralTestEventsProcessor processor) {
      processor.addEventsListener(new SMTRunnerEventsAdapter() {
        @Override
        public void onTestFinished(@NotNull SMTestProxy test) {
          // On finish, only passed tests are recorded here. Failures and ignored tests are
          // recorded by their own callbacks.
          if (test.isPassed()) {
            registerLocationUrlWithoutTestFilePath(test);
          }
        }

        @Override
        public void onTestFailed(@NotNull SMTestProxy test) {
          registerLocationUrlWithoutTestFilePath(test);
        }

        @Override
        public void onTestIgnored(@NotNull SMTestProxy test) {
          registerLocationUrlWithoutTestFilePath(test);
        }

        @Override
        public void onSuiteFinished(@NotNull SMTestProxy suite) {
          registerLocationUrlWithoutTestFilePath(suite);
        }
      });
    }

    /**
     * Tests whose URL cannot be stripped are skipped, so nothing is written for them.
     */
    private void registerLocationUrlWithoutTestFilePath(@NotNull SMTestProxy test) {
      final String locationUrlWithoutTestFilePath = removeTestFilePath(test.getLocationUrl());
      if (locationUrlWithoutTestFilePath != null) {
        final TestStateStorage storage = TestStateStorage.getInstance(myProject);
        // Stores the test's magnitude and the current time, with fixed placeholders for the
        // remaining fields.
        storage.writeState(locationUrlWithoutTestFilePath, new TestStateStorage.Record(test.getMagnitude(), new Date(), 0L, -1, null, null, null));
      }
    }

    @Nullable
    private static String removeTestFilePath(@Nullable String locationUrl) {
      if (locationUrl != null) {
        final String protocol = VirtualFileManager.extractProtocol(locationUrl);
        // Only the test and suite protocols are rewritten; any other protocol returns null.
        if ("test".equals(protocol) || "suite".equals(protocol)) {
          final String url = VirtualFileManager.extractPath(locationUrl);
          final List<String> urls = EscapeUtils.split(url, '.');
          if (urls.size() > 1) {
            return protocol + "://" + EscapeUtils.join(urls.subList(1, urls.size()), '.');
          }
        }
      }

      return null;
    }
  }
}
