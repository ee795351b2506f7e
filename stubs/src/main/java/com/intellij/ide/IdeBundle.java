// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

public final class IdeBundle {
  private static final String BUNDLE = "messages.IdeBundle";

  private IdeBundle() {
  }

  @NotNull
  public static String message(@NotNull String key, Object @NotNull ... params) {
    return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), params);
  }
}
