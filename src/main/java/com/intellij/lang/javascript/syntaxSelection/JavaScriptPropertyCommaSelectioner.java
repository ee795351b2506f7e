/*
 * Lets extend-selection grow an object property to include the comma that follows it. canSelect
 * accepts JSProperty elements, and select widens the property out to the nearby separators in the
 * raw editor text.
 */
package com.intellij.lang.javascript.syntaxSelection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.intellij.util.text.CharArrayUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaScriptPropertyCommaSelectioner extends ExtendWordSelectionHandlerBase {
  @Override
  public boolean canSelect(@NotNull PsiElement e) {
    return e instanceof JSProperty;
  }

  @Override
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    if (e instanceof JSProperty) {
      PsiElement next = PsiTreeUtil.nextVisibleLeaf(e);
      // A property with no comma right after it, such as the last one in an object, gets no range.
      if (next != null && next.getNode().getElementType() == JSTokenTypes.COMMA) {
        // Start moves back from the property to just past a newline, comma, tab or brace. End
        // moves forward from after the comma to the next newline, space, tab or brace. In "{a: 1,
        // b: 2}" the first property gives "a: 1,".
        TextRange range = new TextRange(
          CharArrayUtil.shiftBackwardUntil(editorText, e.getTextRange().getStartOffset(), "\n,\t{") + 1,
          CharArrayUtil.shiftForwardUntil(editorText, next.getTextRange().getEndOffset(), "\n \t}"));

        return new SmartList<>(range);
      }
    }
    return Collections.emptyList();
  }
}
