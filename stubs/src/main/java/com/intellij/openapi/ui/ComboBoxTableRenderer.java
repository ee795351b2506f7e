// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import com.intellij.openapi.ui.popup.ListSeparator;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a table cell value as a label; as an editor it keeps the value it was given (no popup to choose from).
 */
public class ComboBoxTableRenderer<T> extends JLabel implements TableCellRenderer, TableCellEditor {
  /**
   * Kept but never offered, so editing can only keep the cell's value.
   */
  private final T[] myValues;
  private final EventListenerList myListeners = new EventListenerList();
  private T myValue;

  public ComboBoxTableRenderer(@Nullable T[] values) {
    myValues = values;
  }

  protected String getTextFor(@NotNull T value) {
    return value.toString();
  }

  @Nullable
  protected ListSeparator getSeparatorAbove(T value) {
    return null;
  }

  protected void customizeComponent(T value, JTable table, boolean isSelected) {
    setText(value == null ? "" : getTextFor(value));
  }

  @SuppressWarnings("unchecked")
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    customizeComponent((T)value, table, isSelected);
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    // The value handed in is what getCellEditorValue returns, so a stopped edit writes back the
    // same value it started with.
    myValue = (T)value;
    customizeComponent(myValue, table, true);
    return this;
  }

  @Override
  public Object getCellEditorValue() {
    return myValue;
  }

  @Override
  public boolean isCellEditable(EventObject event) {
    return true;
  }

  @Override
  public boolean shouldSelectCell(EventObject event) {
    return true;
  }

  @Override
  public boolean stopCellEditing() {
    ChangeEvent event = new ChangeEvent(this);
    for (CellEditorListener listener : myListeners.getListeners(CellEditorListener.class)) {
      listener.editingStopped(event);
    }
    return true;
  }

  @Override
  public void cancelCellEditing() {
    ChangeEvent event = new ChangeEvent(this);
    for (CellEditorListener listener : myListeners.getListeners(CellEditorListener.class)) {
      listener.editingCanceled(event);
    }
  }

  @Override
  public void addCellEditorListener(CellEditorListener listener) {
    myListeners.add(CellEditorListener.class, listener);
  }

  @Override
  public void removeCellEditorListener(CellEditorListener listener) {
    myListeners.remove(CellEditorListener.class, listener);
  }
}
