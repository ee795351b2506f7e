// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.icons.AllIcons;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

public class ContextHelpLabel extends JLabel {
  private ContextHelpLabel(@NotNull String description) {
    super(AllIcons.General.ContextHelp);
    setToolTipText(description);
  }

  @NotNull
  public static ContextHelpLabel create(@NotNull String description) {
    return new ContextHelpLabel(description);
  }
}
