// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleConfigurableEditor extends DialogWrapper {
  private final Configurable myConfigurable;

  public SingleConfigurableEditor(@Nullable Project project, @NotNull Configurable configurable) {
    // Unlike the host's editor, this stub never calls init() and never applies the configurable on
    // OK, so changes made in the dialog are not saved.
    super(project);
    myConfigurable = configurable;
    setTitle(configurable.getDisplayName());
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myConfigurable.createComponent();
  }
}
