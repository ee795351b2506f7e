// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.diagram;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.diagram.presentation.DiagramState;
import com.intellij.ui.SimpleColoredText;
import java.util.Collection;
import javax.swing.Icon;
import org.jetbrains.annotations.Nullable;

public interface DiagramElementManager<T> {
  @Nullable
  T findInDataContext(DataContext context);

  boolean isAcceptableAsNode(Object element);

  Object[] getNodeItems(T parent);

  @Nullable
  String getElementTitle(T element);

  @Nullable
  SimpleColoredText getItemName(Object element, DiagramState presentation);

  @Nullable
  SimpleColoredText getItemType(Object element);

  @Nullable
  Icon getItemIcon(Object element, DiagramState presentation);

  @Nullable
  String getNodeTooltip(T element);

  @Nullable
  String getEditorTitle(T element, DiagramState presentation, Collection<T> additionalElements);
}
