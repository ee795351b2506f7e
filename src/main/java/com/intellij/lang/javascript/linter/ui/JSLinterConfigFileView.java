/*
 * Builds a two-row panel where the user picks between automatic config-file search and a custom
 * file chosen with a browse button. The radio buttons share a button group, with search selected
 * at the start. Every change of selection or of the outer enabled flag goes through updateEnabled,
 * which leaves the path field editable only while the view is enabled and the custom option is
 * selected.
 */
package com.intellij.lang.javascript.linter.ui;

import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.io.FileUtil;
import org.jetbrains.annotations.NotNull;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * The choice of the config file of a linter: the one the linter finds itself, or a given one.
 */
public class JSLinterConfigFileView {
  private final JRadioButton mySearchForConfigFileButton = new JRadioButton("Automatic search", true);
  private final JRadioButton myUseCustomConfigFileButton = new JRadioButton("Configuration file:");
  private final TextFieldWithBrowseButton myCustomConfigFileField = new TextFieldWithBrowseButton(new JTextField());
  private final JPanel myComponent = new JPanel(new GridBagLayout());
  /**
   * Outer enabled flag set by setEnabled. It is kept apart from the components' own enabled states
   * so that updateEnabled can recompute them from it and the selection.
   */
  private boolean myEnabled = true;

  public JSLinterConfigFileView(@NotNull Project project) {
    ButtonGroup group = new ButtonGroup();
    group.add(mySearchForConfigFileButton);
    group.add(myUseCustomConfigFileButton);
    myCustomConfigFileField.addBrowseFolderListener("Select Configuration File", null, project,
                                                    FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor(),
                                                    TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
    // A click on either option recomputes enabling, so choosing the custom option unlocks the path
    // field at once.
    mySearchForConfigFileButton.addActionListener(e -> updateEnabled());
    myUseCustomConfigFileButton.addActionListener(e -> updateEnabled());
    myComponent.add(mySearchForConfigFileButton, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                                      GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    myComponent.add(myUseCustomConfigFileButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                                       GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    myComponent.add(myCustomConfigFileField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                                    GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 0), 0, 0));
    // Applies the initial state: with search selected, the path field starts disabled.
    updateEnabled();
  }

  @NotNull
  public JComponent getComponent() {
    return myComponent;
  }

  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
    updateEnabled();
  }

  /**
   * Selecting one button through the group deselects the other. setSelected fires no action event,
   * so updateEnabled has to be called here explicitly.
   */
  public void setCustomConfigFileUsed(boolean customConfigFileUsed) {
    (customConfigFileUsed ? myUseCustomConfigFileButton : mySearchForConfigFileButton).setSelected(true);
    updateEnabled();
  }

  @NotNull
  public String getCustomConfigFilePath() {
    // Returns the trimmed text with separators made system-independent (forward slashes),
    // whichever option is selected. An empty field yields an empty string.
    return FileUtil.toSystemIndependentName(myCustomConfigFileField.getText().trim());
  }

  private void updateEnabled() {
    mySearchForConfigFileButton.setEnabled(myEnabled);
    myUseCustomConfigFileButton.setEnabled(myEnabled);
    myCustomConfigFileField.setEnabled(myEnabled && myUseCustomConfigFileButton.isSelected());
  }
}
