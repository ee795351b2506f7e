// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui;

import com.intellij.openapi.util.Condition;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ListUtil {
  private ListUtil() {
  }

  /**
   * Removes the selected items that the condition accepts from a list backed by a DefaultListModel.
   */
  @NotNull
  public static <T> List<T> removeSelectedItems(@NotNull JList<T> list, @Nullable Condition<? super T> condition) {
    List<T> removed = new ArrayList<>();
    ListModel<T> model = list.getModel();
    if (!(model instanceof DefaultListModel)) return removed;
    DefaultListModel<T> listModel = (DefaultListModel<T>)model;
    int[] indices = list.getSelectedIndices();
    for (int i = indices.length - 1; i >= 0; i--) {
      T item = listModel.getElementAt(indices[i]);
      if (condition == null || condition.value(item)) {
        listModel.remove(indices[i]);
        removed.add(0, item);
      }
    }
    if (listModel.getSize() > 0 && list.getSelectedIndex() < 0) {
      list.setSelectedIndex(Math.min(indices.length > 0 ? indices[0] : 0, listModel.getSize() - 1));
    }
    return removed;
  }
}
