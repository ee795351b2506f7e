// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection.ui;

import com.intellij.codeInspection.InspectionProfileEntry;
import org.jetbrains.annotations.NotNull;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import java.awt.BorderLayout;

/**
 * An options panel with one check box, bound to a boolean field of the inspection.
 */
public class SingleCheckboxOptionsPanel extends JPanel {
  public SingleCheckboxOptionsPanel(@NotNull String label, @NotNull InspectionProfileEntry owner, @NotNull String property) {
    super(new BorderLayout());
    OptionAccessor accessor = new OptionAccessor(owner);
    JCheckBox checkBox = new JCheckBox(label, accessor.getOption(property));
    checkBox.addItemListener(e -> accessor.setOption(property, checkBox.isSelected()));
    add(checkBox, BorderLayout.NORTH);
  }
}
