// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.Nullable;

public interface SelectionModel {
  int getSelectionStart();

  int getSelectionEnd();

  @Nullable
  String getSelectedText();

  boolean hasSelection();

  void setSelection(int startOffset, int endOffset);

  void removeSelection();

  void selectLineAtCaret();
}
