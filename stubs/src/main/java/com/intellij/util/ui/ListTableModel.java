// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.jetbrains.annotations.NotNull;

/**
 * Rows are the items of a list; columns are described by column infos.
 */
public class ListTableModel<Item> extends AbstractTableModel {
  private ColumnInfo[] myColumnInfos;
  private List<Item> myItems;

  public ListTableModel(ColumnInfo @NotNull ... columnInfos) {
    this(columnInfos, new ArrayList<>());
  }

  public ListTableModel(ColumnInfo @NotNull [] columnNames, @NotNull List<Item> items) {
    myColumnInfos = columnNames;
    myItems = items;
  }

  public ColumnInfo[] getColumnInfos() {
    return myColumnInfos.clone();
  }

  @NotNull
  public List<Item> getItems() {
    return myItems;
  }

  public void setItems(@NotNull List<Item> items) {
    myItems = items;
    fireTableDataChanged();
  }

  public Item getItem(int rowIndex) {
    return myItems.get(rowIndex);
  }

  public void addRow(Item item) {
    myItems.add(item);
    fireTableRowsInserted(myItems.size() - 1, myItems.size() - 1);
  }

  public void removeRow(int idx) {
    myItems.remove(idx);
    fireTableRowsDeleted(idx, idx);
  }

  @Override
  public int getRowCount() {
    return myItems.size();
  }

  @Override
  public int getColumnCount() {
    return myColumnInfos.length;
  }

  @Override
  public String getColumnName(int column) {
    return myColumnInfos[column].getName();
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    return myColumnInfos[columnIndex].getColumnClass();
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return myColumnInfos[columnIndex].isCellEditable(myItems.get(rowIndex));
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    return myColumnInfos[columnIndex].valueOf(myItems.get(rowIndex));
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    if (rowIndex < myItems.size()) {
      myColumnInfos[columnIndex].setValue(myItems.get(rowIndex), aValue);
    }
  }
}
