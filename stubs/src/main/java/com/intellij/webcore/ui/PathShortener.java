// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.ui;

import javax.swing.JTextField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows paths in a text field relative to a base folder; here the field holds the full path.
 */
public final class PathShortener {
  private PathShortener() {
  }

  public static void enablePathShortening(@NotNull JTextField textField, @Nullable JTextField baseDirTextField) {
  }

  @NotNull
  public static String getAbsolutePath(@NotNull JTextField textField) {
    return textField.getText().trim();
  }
}
