package com.intellij.lang.javascript.formatter;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the values of a settings enum in a combo box by their presentable text.
 */
public class PresentableEnumCellRenderer<T extends PresentableEnumCellRenderer.PresentableEnum> extends DefaultListCellRenderer {
  /**
   * An enum value with a text for the user.
   */
  public interface PresentableEnum {
    @NotNull
    String getPresentableText();
  }

  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // Values that are not presentable, null included, go to the default renderer as they are.
    Object shown = value instanceof PresentableEnum ? ((PresentableEnum)value).getPresentableText() : value;
    return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
  }
}
