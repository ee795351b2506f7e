// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import java.util.Collection;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;

import org.jetbrains.annotations.NotNull;

public class JBList<E> extends JList<E> {
  private final StatusText myEmptyText = new StatusText();

  public JBList() {
    super(new DefaultListModel<>());
  }

  public JBList(@NotNull ListModel<E> dataModel) {
    super(dataModel);
  }

  @SafeVarargs
  public JBList(E @NotNull ... listData) {
    super(listData);
  }

  public JBList(@NotNull Collection<? extends E> items) {
    this(createModel(items));
  }

  @NotNull
  private static <E> ListModel<E> createModel(@NotNull Collection<? extends E> items) {
    DefaultListModel<E> model = new DefaultListModel<>();
    for (E item : items) {
      model.addElement(item);
    }
    return model;
  }

  /**
   * Never painted here; the IntelliJ Platform draws this text over an empty list.
   */
  @NotNull
  public StatusText getEmptyText() {
    return myEmptyText;
  }
}
