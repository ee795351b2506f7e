// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.plugins;

import com.intellij.util.ui.ColumnInfo;

import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a plug-in table: the descriptors in {@link #view}, one column per {@link ColumnInfo}.
 */
public abstract class PluginTableModel extends AbstractTableModel {
  protected ColumnInfo[] columns;
  protected final List<IdeaPluginDescriptor> view = new ArrayList<>();

  public abstract void updatePluginsList(List<? extends IdeaPluginDescriptor> list);

  public abstract int getNameColumn();

  public abstract boolean isPluginDescriptorAccepted(IdeaPluginDescriptor descriptor);

  public boolean isSortable() {
    return true;
  }

  @Override
  public int getRowCount() {
    return view.size();
  }

  @Override
  public int getColumnCount() {
    return columns == null ? 0 : columns.length;
  }

  @Override
  public String getColumnName(int column) {
    return columns[column].getName();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Object getValueAt(int rowIndex, int columnIndex) {
    return columns[columnIndex].valueOf(view.get(rowIndex));
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return columns[columnIndex].isCellEditable(view.get(rowIndex));
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    columns[columnIndex].setValue(view.get(rowIndex), value);
    fireTableCellUpdated(rowIndex, columnIndex);
  }
}
