// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.jetbrains.annotations.NotNull;

public class EnumComboBoxModel<E extends Enum<E>> extends AbstractListModel<E> implements ComboBoxModel<E> {
  private final List<E> myList;
  private E mySelected;

  public EnumComboBoxModel(@NotNull Class<E> en) {
    myList = new ArrayList<>(createEnumSet(en));
    mySelected = myList.isEmpty() ? null : myList.get(0);
  }

  @NotNull
  protected EnumSet<E> createEnumSet(@NotNull Class<E> en) {
    return EnumSet.allOf(en);
  }

  @Override
  public int getSize() {
    return myList.size();
  }

  @Override
  public E getElementAt(int index) {
    return myList.get(index);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setSelectedItem(Object item) {
    mySelected = (E)item;
    fireContentsChanged(this, 0, getSize());
  }

  @Override
  public E getSelectedItem() {
    return mySelected;
  }
}
