// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions.moveUpDown;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Lines [startLine, endLine) of a document.
 */
public class LineRange {
  public final int startLine;
  public final int endLine;

  public LineRange(int startLine, int endLine) {
    this.startLine = startLine;
    this.endLine = endLine;
  }

  /**
   * The lines from the first line of the start element through the last line of the end element.
   */
  public LineRange(@NotNull PsiElement startElement, @NotNull PsiElement endElement, @NotNull Document document) {
    TextRange startRange = startElement.getTextRange();
    TextRange endRange = endElement.getTextRange();
    startLine = document.getLineNumber(startRange.getStartOffset());
    endLine = document.getLineNumber(endRange.getEndOffset()) + 1;
  }

  @Override
  public String toString() {
    return "line range: [" + startLine + "-" + endLine + "]";
  }
}
