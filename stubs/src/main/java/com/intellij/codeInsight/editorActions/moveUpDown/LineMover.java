// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Moves the lines of the selection (or the caret line) one line up or down.
 */
public class LineMover extends StatementUpDownMover {
  @Override
  public boolean checkAvailable(@NotNull Editor editor, @NotNull PsiFile file, @NotNull MoveInfo info, boolean down) {
    Document document = editor.getDocument();
    SelectionModel selectionModel = editor.getSelectionModel();
    int startOffset;
    int endOffset;
    if (selectionModel.hasSelection()) {
      startOffset = selectionModel.getSelectionStart();
      endOffset = Math.max(startOffset, selectionModel.getSelectionEnd() - 1);
    }
    else {
      startOffset = endOffset = editor.getCaretModel().getOffset();
    }
    int startLine = document.getLineNumber(startOffset);
    int endLine = document.getLineNumber(endOffset) + 1;
    info.toMove = new LineRange(startLine, endLine);
    if (down ? endLine >= document.getLineCount() : startLine == 0) {
      info.toMove2 = null;
      return true;
    }
    info.toMove2 = down ? new LineRange(endLine, endLine + 1) : new LineRange(startLine - 1, startLine);
    return true;
  }
}
