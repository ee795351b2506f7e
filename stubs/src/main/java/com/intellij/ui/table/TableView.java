// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.table;

import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.StatusText;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

/**
 * A table over a list model: each row is an item, and each column may give its own renderer and editor.
 */
public class TableView<Item> extends JTable {
  private final StatusText myEmptyText = new StatusText();

  public TableView() {
    this(new ListTableModel<>());
  }

  public TableView(@NotNull ListTableModel<Item> model) {
    super(model);
  }

  @SuppressWarnings("unchecked")
  @NotNull
  public ListTableModel<Item> getListTableModel() {
    return (ListTableModel<Item>)super.getModel();
  }

  @NotNull
  public StatusText getEmptyText() {
    return myEmptyText;
  }

  @SuppressWarnings("unchecked")
  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    TableCellRenderer renderer =
      getListTableModel().getColumnInfos()[convertColumnIndexToModel(column)].getRenderer(getListTableModel().getItem(convertRowIndexToModel(row)));
    return renderer != null ? renderer : super.getCellRenderer(row, column);
  }

  @SuppressWarnings("unchecked")
  @Override
  public TableCellEditor getCellEditor(int row, int column) {
    TableCellEditor editor =
      getListTableModel().getColumnInfos()[convertColumnIndexToModel(column)].getEditor(getListTableModel().getItem(convertRowIndexToModel(row)));
    return editor != null ? editor : super.getCellEditor(row, column);
  }
}
