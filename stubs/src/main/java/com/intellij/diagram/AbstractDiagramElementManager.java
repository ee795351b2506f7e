// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;
import com.intellij.ui.SimpleColoredText;
import java.awt.Font;
import java.util.Collection;
import javax.swing.Icon;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractDiagramElementManager<T> implements DiagramElementManager<T> {
  @Override
  public Object[] getNodeItems(T parent) {
    return new Object[0];
  }

  @Nullable
  @Override
  public SimpleColoredText getItemName(Object element, DiagramState presentation) {
    return null;
  }

  @Nullable
  @Override
  public SimpleColoredText getItemType(Object element) {
    return null;
  }

  @Nullable
  @Override
  public Icon getItemIcon(Object element, DiagramState presentation) {
    return null;
  }

  @Nullable
  @Override
  public String getEditorTitle(T element, DiagramState presentation, Collection<T> additionalElements) {
    return getElementTitle(element);
  }

  /**
   * The font style (Font.PLAIN, BOLD, ITALIC) of a node's title.
   */
  public int getTitleAttributes(Object element) {
    return Font.BOLD;
  }
}
