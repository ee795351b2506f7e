// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public interface CaretModel {
  int getOffset();

  void moveToOffset(int offset);

  void moveCaretRelatively(int columnShift, int lineShift, boolean withSelection, boolean blockSelection, boolean scrollToCaret);

  @NotNull
  LogicalPosition getLogicalPosition();

  @NotNull
  Caret getCurrentCaret();

  int getCaretCount();

  @NotNull
  Caret getPrimaryCaret();
}
