// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries.ui;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.ui.tree.PerFileConfigurableBase;
import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;

/**
 * Shows a per-file mappings settings page in a dialog.
 */
public class PerFileMappingsDialogWrapper extends DialogWrapper {
  private final PerFileConfigurableBase<?> myConfigurable;

  public PerFileMappingsDialogWrapper(@NotNull JComponent parent, @NotNull PerFileConfigurableBase<?> configurable) {
    super(true);
    myConfigurable = configurable;
    init();
  }

  @Override
  protected JComponent createCenterPanel() {
    return myConfigurable.createComponent();
  }
}
