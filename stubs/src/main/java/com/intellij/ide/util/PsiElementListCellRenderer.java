// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util;

import com.intellij.psi.PsiElement;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.SimpleTextAttributes;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows an element of a list as its icon, its text and, grayed, the text of its container.
 */
public abstract class PsiElementListCellRenderer<T extends PsiElement> extends JPanel implements ListCellRenderer<Object> {
  private final ColoredListCellRenderer<Object> myLeftRenderer = new ColoredListCellRenderer<Object>() {
    @SuppressWarnings("unchecked")
    @Override
    protected void customizeCellRenderer(@NotNull JList<?> list, Object value, int index, boolean selected, boolean hasFocus) {
      if (value instanceof PsiElement && ((PsiElement)value).isValid()) {
        T element = (T)value;
        String name = getElementText(element);
        append(name != null ? name : "", SimpleTextAttributes.REGULAR_ATTRIBUTES);
        String containerText = getContainerText(element, name);
        if (containerText != null) {
          append(" " + containerText, SimpleTextAttributes.GRAY_ATTRIBUTES);
        }
        setIcon(PsiElementListCellRenderer.this.getIcon(element));
      }
      else {
        append(value == null ? "" : value.toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
      }
    }
  };

  protected PsiElementListCellRenderer() {
    super(new BorderLayout());
  }

  public abstract String getElementText(T element);

  @Nullable
  protected abstract String getContainerText(T element, String name);

  protected int getIconFlags() {
    return 0;
  }

  @Nullable
  protected Icon getIcon(PsiElement element) {
    return element.getIcon(getIconFlags());
  }

  @NotNull
  public Comparable getComparingObject(T element) {
    String elementText = getElementText(element);
    String containerText = getContainerText(element, elementText);
    return containerText == null ? elementText : elementText + " " + containerText;
  }

  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    // Only the left part is added; the platform renderer also shows, at the right, the module or
    // library the element belongs to.
    removeAll();
    add(myLeftRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus), BorderLayout.WEST);
    return this;
  }
}
