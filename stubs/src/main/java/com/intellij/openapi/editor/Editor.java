// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.awt.Point;

public interface Editor extends UserDataHolder {
  Editor[] EMPTY_ARRAY = new Editor[0];

  @NotNull
  Document getDocument();

  @NotNull
  JComponent getComponent();

  @NotNull
  JComponent getContentComponent();

  @NotNull
  SelectionModel getSelectionModel();

  @NotNull
  FoldingModel getFoldingModel();

  @NotNull
  ScrollingModel getScrollingModel();

  @NotNull
  CaretModel getCaretModel();

  @NotNull
  InlayModel getInlayModel();

  @NotNull
  EditorSettings getSettings();

  @NotNull
  EditorColorsScheme getColorsScheme();

  @NotNull
  LogicalPosition offsetToLogicalPosition(int offset);

  @NotNull
  Point logicalPositionToXY(@NotNull LogicalPosition pos);

  boolean isDisposed();

  @Nullable
  Project getProject();
}
