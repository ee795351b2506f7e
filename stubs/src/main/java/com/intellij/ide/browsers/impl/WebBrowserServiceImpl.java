// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.browsers.impl;

import com.intellij.psi.PsiElement;
import com.intellij.util.Url;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the URLs a browser opens the project's files at.
 */
public class WebBrowserServiceImpl {
  /**
   * The URL a debugger opens for the element's file; null when it is not served (no web server runs here).
   */
  @Nullable
  public static Url getDebuggableUrl(@Nullable PsiElement context) {
    return null;
  }
}
