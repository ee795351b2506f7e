// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.ui;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

import org.jetbrains.annotations.NotNull;

public class ComboBox<E> extends JComboBox<E> {
  private int myMinimumAndPreferredWidth;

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
    setMinimumAndPreferredWidth(width);
  }

  public ComboBox(@NotNull Vector<E> items) {
    super(items);
  }

  /**
   * A positive width fixes the minimum and preferred width; zero or less leaves them to the look and feel.
   */
  public void setMinimumAndPreferredWidth(int width) {
    myMinimumAndPreferredWidth = width;
  }

  @Override
  public Dimension getMinimumSize() {
    return withFixedWidth(super.getMinimumSize());
  }

  @Override
  public Dimension getPreferredSize() {
    return withFixedWidth(super.getPreferredSize());
  }

  private Dimension withFixedWidth(Dimension size) {
    if (myMinimumAndPreferredWidth > 0 && size != null) {
      return new Dimension(myMinimumAndPreferredWidth, size.height);
    }
    return size;
  }
}
