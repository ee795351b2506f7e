// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection.ui;

import com.intellij.codeInspection.InspectionProfileEntry;
import org.jetbrains.annotations.NotNull;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * An options panel with check boxes, each bound to a boolean field of the inspection.
 */
public class MultipleCheckboxOptionsPanel extends JPanel {
  private final OptionAccessor myAccessor;

  public MultipleCheckboxOptionsPanel(@NotNull InspectionProfileEntry owner) {
    myAccessor = new OptionAccessor(owner);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }

  public void addCheckbox(@NotNull String label, @NotNull String property) {
    JCheckBox checkBox = new JCheckBox(label, myAccessor.getOption(property));
    checkBox.addItemListener(e -> myAccessor.setOption(property, checkBox.isSelected()));
    add(checkBox);
  }
}
