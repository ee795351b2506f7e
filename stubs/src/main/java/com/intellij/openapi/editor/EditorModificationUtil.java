// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public final class EditorModificationUtil {
  private EditorModificationUtil() {
  }

  public static int insertStringAtCaret(@NotNull Editor editor, @NotNull String s) {
    return insertStringAtCaret(editor, s, false, true, s.length());
  }

  public static int insertStringAtCaret(@NotNull Editor editor, @NotNull String s, boolean toProcessOverwriteMode) {
    return insertStringAtCaret(editor, s, toProcessOverwriteMode, true, s.length());
  }

  public static int insertStringAtCaret(@NotNull Editor editor, @NotNull String s, boolean toProcessOverwriteMode, int caretShift) {
    return insertStringAtCaret(editor, s, toProcessOverwriteMode, true, caretShift);
  }

  public static int insertStringAtCaret(@NotNull Editor editor, @NotNull String s, boolean toProcessOverwriteMode, boolean toMoveCaret) {
    return insertStringAtCaret(editor, s, toProcessOverwriteMode, toMoveCaret, s.length());
  }

  /**
   * This stub ignores toProcessOverwriteMode and always inserts without replacing anything, unlike
   * the IDE, which, when the flag is set and the editor is in overwrite mode, removes the
   * characters the new text covers.
   */
  public static int insertStringAtCaret(@NotNull Editor editor, @NotNull String s, boolean toProcessOverwriteMode, boolean toMoveCaret,
                                        int caretShift) {
    SelectionModel selectionModel = editor.getSelectionModel();
    int offset = editor.getCaretModel().getOffset();
    if (selectionModel.hasSelection()) {
      offset = selectionModel.getSelectionStart();
      editor.getDocument().deleteString(selectionModel.getSelectionStart(), selectionModel.getSelectionEnd());
      selectionModel.removeSelection();
    }
    editor.getDocument().insertString(offset, s);
    if (toMoveCaret) {
      editor.getCaretModel().moveToOffset(offset + caretShift);
    }
    return offset;
  }

  public static void moveCaretRelatively(@NotNull Editor editor, int caretShift) {
    editor.getCaretModel().moveToOffset(editor.getCaretModel().getOffset() + caretShift);
  }
}
