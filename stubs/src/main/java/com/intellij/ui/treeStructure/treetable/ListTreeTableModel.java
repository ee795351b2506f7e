// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.treeStructure.treetable;

import com.intellij.util.ui.ColumnInfo;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;

public class ListTreeTableModel extends DefaultTreeModel implements TreeTableModel {
  private ColumnInfo[] myColumns;

  public ListTreeTableModel(TreeNode root, ColumnInfo @NotNull [] columns) {
    super(root);
    myColumns = columns;
  }

  public ColumnInfo[] getColumnInfos() {
    return myColumns;
  }

  @Override
  public int getColumnCount() {
    return myColumns.length;
  }

  @Override
  public String getColumnName(int column) {
    return myColumns[column].getName();
  }

  @Override
  public Class getColumnClass(int column) {
    return myColumns[column].getColumnClass();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getValueAt(Object node, int column) {
    return myColumns[column].valueOf(node);
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean isCellEditable(Object node, int column) {
    return myColumns[column].isCellEditable(node);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setValueAt(Object aValue, Object node, int column) {
    myColumns[column].setValue(node, aValue);
  }

  @Override
  public void setTree(JTree tree) {
  }
}
