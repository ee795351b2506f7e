// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Makes the components shown in hints.
 */
public final class HintUtil {
  private HintUtil() {
  }

  @NotNull
  public static JComponent createInformationLabel(@NotNull String text) {
    return new JLabel(text);
  }

  @NotNull
  public static JComponent createQuestionLabel(@NotNull String text, @Nullable Icon icon) {
    return new JLabel(text, icon, JLabel.LEADING);
  }
}
