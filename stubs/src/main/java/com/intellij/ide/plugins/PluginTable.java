// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.plugins;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * A table of plug-ins.
 */
public class PluginTable extends JTable {
  public PluginTable(PluginTableModel model) {
    super(model);
  }

  public void setColumnWidth(int columnIndex, int width) {
    TableColumn column = getColumnModel().getColumn(columnIndex);
    column.setMinWidth(width);
    column.setMaxWidth(width);
  }
}
