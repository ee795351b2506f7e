// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;

public class ModuleScopeSelectionDialog extends DialogWrapper {
  private final ModuleScopeSelectionView myView;

  public ModuleScopeSelectionDialog(@NotNull Project project, @NotNull String libraryName, @NotNull ModuleScopeSelectionView view) {
    super(project);
    myView = view;
    setTitle("Choose Usage Scope of " + libraryName);
    init();
  }

  @NotNull
  public ModuleScopeSelectionView getView() {
    return myView;
  }

  @Override
  protected JComponent createCenterPanel() {
    return myView.getComponent();
  }
}
