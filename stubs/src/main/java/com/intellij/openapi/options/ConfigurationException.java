// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.options;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigurationException extends Exception {
  private final String myTitle;

  public ConfigurationException(@Nullable String message) {
    this(message, "Cannot Save Settings");
  }

  public ConfigurationException(@Nullable String message, @NotNull String title) {
    super(message);
    myTitle = title;
  }

  @NotNull
  public String getTitle() {
    return myTitle;
  }
}
