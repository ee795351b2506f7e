// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

/**
 * The names of the running product.
 */
public class ApplicationNamesInfo {
  private static final ApplicationNamesInfo INSTANCE = new ApplicationNamesInfo();

  @NotNull
  public static ApplicationNamesInfo getInstance() {
    return INSTANCE;
  }

  @NotNull
  public String getFullProductName() {
    return System.getProperty("idea.product.name", "IDE");
  }
}
