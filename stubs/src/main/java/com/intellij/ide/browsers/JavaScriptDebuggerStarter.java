// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.browsers;

import com.intellij.execution.configurations.RunConfiguration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts debugging the page that a run configuration opens in a browser ({@code javaScriptDebuggerStarter}).
 */
public interface JavaScriptDebuggerStarter<RC extends RunConfiguration, U> {
  void start(@NotNull String url, @NotNull RC runConfiguration, @NotNull U userData, @Nullable WebBrowser browser);
}
