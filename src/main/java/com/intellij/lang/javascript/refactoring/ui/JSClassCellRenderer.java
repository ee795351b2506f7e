/*
 * Renders list and combo entries. The default renderer runs first, and then a valid JSClass has
 * its text and icon replaced. The text is the qualified name, or the short name when the qualified
 * name is null; any other value keeps the default rendering.
 */
package com.intellij.lang.javascript.refactoring.ui;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.util.Iconable;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a class in a list or combo box by its qualified name, with its icon.
 */
public class JSClassCellRenderer extends DefaultListCellRenderer {
  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // Runs first so selection colours, focus and the default text are set before they are
    // overridden below.
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    // A class that is no longer valid keeps the default text and icon.
    if (value instanceof JSClass && ((JSClass)value).isValid()) {
      JSClass jsClass = (JSClass)value;
      String qName = jsClass.getQualifiedName();
      setText(qName != null ? qName : jsClass.getName());
      setIcon(jsClass.getIcon(Iconable.ICON_FLAG_VISIBILITY));
    }
    return this;
  }
}
