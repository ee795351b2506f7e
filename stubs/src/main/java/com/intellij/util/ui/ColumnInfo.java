// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import java.util.Comparator;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.Nullable;

public abstract class ColumnInfo<Item, Aspect> {
  public static final ColumnInfo[] EMPTY_ARRAY = new ColumnInfo[0];

  private final String myName;

  public ColumnInfo(@Nullable String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  @Nullable
  public abstract Aspect valueOf(Item item);

  public Class getColumnClass() {
    return String.class;
  }

  public boolean isCellEditable(Item item) {
    return false;
  }

  public void setValue(Item item, Aspect value) {
  }

  @Nullable
  public TableCellRenderer getRenderer(Item item) {
    return null;
  }

  @Nullable
  public TableCellEditor getEditor(Item item) {
    return null;
  }

  @Nullable
  public Comparator<Item> getComparator() {
    return null;
  }

  @Override
  public String toString() {
    return getName();
  }
}
