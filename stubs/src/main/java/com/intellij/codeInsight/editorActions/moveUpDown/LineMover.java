// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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
    // Moving up from the first line or down past the last one returns true here with no second
    // range, while the IDE's LineMover returns false, so its move is not offered at all.
    if (down ? endLine >= document.getLineCount() : startLine == 0) {
      info.toMove2 = null;
      return true;
    }
    info.toMove2 = down ? new LineRange(endLine, endLine + 1) : new LineRange(startLine - 1, startLine);
    return true;
  }

  /**
   * The outermost elements that start the first line and end the last line of the range (white space skipped), or null
   * when the lines hold no element.
   */
  @Nullable
  protected static Pair<PsiElement, PsiElement> getElementRange(@NotNull Editor editor, @NotNull PsiFile file, @NotNull LineRange range) {
    Document document = editor.getDocument();
    if (range.startLine < 0 || range.endLine <= range.startLine || range.startLine >= document.getLineCount()) return null;
    int startOffset = document.getLineStartOffset(range.startLine);
    int endOffset = document.getLineEndOffset(Math.min(range.endLine, document.getLineCount()) - 1);
    PsiElement first = null;
    for (int offset = startOffset; offset < endOffset && first == null; offset++) {
      PsiElement element = file.findElementAt(offset);
      if (element != null && !(element instanceof PsiWhiteSpace)) first = element;
    }
    PsiElement last = null;
    for (int offset = endOffset - 1; offset >= startOffset && last == null; offset--) {
      PsiElement element = file.findElementAt(offset);
      if (element != null && !(element instanceof PsiWhiteSpace)) last = element;
    }
    if (first == null || last == null || first.getTextRange().getStartOffset() > last.getTextRange().getStartOffset()) return null;
    while (first.getParent() != null && !(first.getParent() instanceof PsiFile) &&
           first.getParent().getTextRange().getStartOffset() == first.getTextRange().getStartOffset() &&
           first.getParent().getTextRange().getEndOffset() <= endOffset) {
      first = first.getParent();
    }
    while (last.getParent() != null && !(last.getParent() instanceof PsiFile) &&
           last.getParent().getTextRange().getEndOffset() == last.getTextRange().getEndOffset() &&
           last.getParent().getTextRange().getStartOffset() >= startOffset) {
      last = last.getParent();
    }
    return Pair.create(first, last);
  }
}
