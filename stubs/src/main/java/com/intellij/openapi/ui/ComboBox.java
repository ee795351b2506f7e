// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import org.jetbrains.annotations.NotNull;

public class ComboBox<E> extends JComboBox<E> {
  public ComboBox() {
  }

  public ComboBox(@NotNull ComboBoxModel<E> model) {
    super(model);
  }

  public ComboBox(E @NotNull [] items) {
    super(items);
  }

  public ComboBox(E @NotNull [] items, int width) {
    super(items);
  }

  public ComboBox(@NotNull Vector<E> items) {
    super(items);
  }
}
