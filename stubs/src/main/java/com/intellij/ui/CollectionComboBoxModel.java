// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CollectionComboBoxModel<T> extends AbstractListModel<T> implements ComboBoxModel<T> {
  private final List<T> myItems;
  private Object mySelection;

  public CollectionComboBoxModel(@NotNull Collection<? extends T> items) {
    myItems = new ArrayList<>(items);
    mySelection = myItems.isEmpty() ? null : myItems.get(0);
  }

  @Override
  public int getSize() {
    return myItems.size();
  }

  @Override
  public T getElementAt(int index) {
    return myItems.get(index);
  }

  @Override
  public void setSelectedItem(@Nullable Object item) {
    if (mySelection != item) {
      mySelection = item;
      fireContentsChanged(this, -1, -1);
    }
  }

  @Nullable
  @Override
  public Object getSelectedItem() {
    return mySelection;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public T getSelected() {
    return (T)mySelection;
  }
}
