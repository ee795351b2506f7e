// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.browsers;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens URLs in browsers; nothing is opened here.
 */
public class BrowserLauncher {
  private static final BrowserLauncher ourInstance = new BrowserLauncher();

  @NotNull
  public static BrowserLauncher getInstance() {
    return ourInstance;
  }

  public void browse(@NotNull String url, @Nullable WebBrowser browser, @Nullable Project project) {
  }

  public boolean browseUsingPath(@Nullable String url,
                                 @Nullable String browserPath,
                                 @Nullable WebBrowser browser,
                                 @Nullable Project project,
                                 boolean openInNewWindow,
                                 String @NotNull [] additionalParameters) {
    // Always false, as nothing starts; IntelliJ gives true once it has launched a browser.
    return false;
  }
}
