// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions.wordSelection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the word at the caret first, then the element.
 */
public abstract class AbstractWordSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    List<TextRange> result = new ArrayList<>();
    int start = cursorOffset;
    while (start > 0 && Character.isJavaIdentifierPart(editorText.charAt(start - 1))) {
      start--;
    }
    int end = cursorOffset;
    while (end < editorText.length() && Character.isJavaIdentifierPart(editorText.charAt(end))) {
      end++;
    }
    if (start < end) {
      result.add(new TextRange(start, end));
    }
    result.addAll(super.select(e, editorText, cursorOffset, editor));
    return result;
  }
}
