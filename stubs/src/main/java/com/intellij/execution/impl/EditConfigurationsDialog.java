// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import javax.swing.JComponent;
import javax.swing.JPanel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EditConfigurationsDialog extends DialogWrapper {
  private final JPanel myPanel = new JPanel();

  public EditConfigurationsDialog(@NotNull Project project) {
    super(project);
    setTitle("Run/Debug Configurations");
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    // An empty panel here; the IDE's dialog shows the run configuration editor.
    return myPanel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myPanel;
  }
}
