// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.plugins;

import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import java.awt.Component;

/**
 * Shows a plug-in's name in a table cell.
 */
public class PluginsTableRenderer extends DefaultTableCellRenderer {
  protected final SimpleColoredComponent myName = new SimpleColoredComponent();
  protected final IdeaPluginDescriptor myPluginDescriptor;

  public PluginsTableRenderer(IdeaPluginDescriptor pluginDescriptor, boolean availableRender) {
    myPluginDescriptor = pluginDescriptor;
  }

  /**
   * Shows only the name of the constructor's descriptor; value, selection and focus are ignored,
   * unlike the IDE's fuller cell.
   */
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    myName.clear();
    if (myPluginDescriptor != null) {
      myName.append(String.valueOf(myPluginDescriptor.getName()), SimpleTextAttributes.REGULAR_ATTRIBUTES);
    }
    return myName;
  }
}
