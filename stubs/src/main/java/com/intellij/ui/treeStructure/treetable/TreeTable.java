// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.JTable;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * A table whose rows are the visible nodes of a tree; a column of class TreeTableModel shows the tree itself.
 */
public class TreeTable extends JTable {
  private TreeTableTree myTree;
  private TreeTableModel myTableModel;

  public TreeTable(@NotNull TreeTableModel treeTableModel) {
    setModel(treeTableModel);
  }

  public void setModel(@NotNull TreeTableModel model) {
    myTableModel = model;
    myTree = new TreeTableTree(model, this);
    model.setTree(myTree);
    myTree.addTreeExpansionListener(new TreeExpansionListener() {
      @Override
      public void treeExpanded(TreeExpansionEvent event) {
        ((AbstractTableModel)getModel()).fireTableDataChanged();
      }

      @Override
      public void treeCollapsed(TreeExpansionEvent event) {
        ((AbstractTableModel)getModel()).fireTableDataChanged();
      }
    });
    // Only reads are passed on, so cells are never editable and setValueAt is ignored; the IDE's
    // adapter passes isCellEditable and setValueAt to the tree-table model.
    super.setModel(new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return myTree.getRowCount();
      }

      @Override
      public int getColumnCount() {
        return myTableModel.getColumnCount();
      }

      @Override
      public String getColumnName(int column) {
        return myTableModel.getColumnName(column);
      }

      @Override
      public Class<?> getColumnClass(int column) {
        return myTableModel.getColumnClass(column);
      }

      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        TreePath path = myTree.getPathForRow(rowIndex);
        return path == null ? null : myTableModel.getValueAt(path.getLastPathComponent(), columnIndex);
      }
    });
  }

  @NotNull
  public TreeTableTree getTree() {
    return myTree;
  }

  public void setRootVisible(boolean visible) {
    myTree.setRootVisible(visible);
    ((AbstractTableModel)getModel()).fireTableDataChanged();
  }
}
