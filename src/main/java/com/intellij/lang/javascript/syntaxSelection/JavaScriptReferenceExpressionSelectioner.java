/*
 * Gives extend-selection a step that covers a call's member name plus its argument list, dropping
 * any qualifier in front of the name.
 */
package com.intellij.lang.javascript.syntaxSelection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaScriptReferenceExpressionSelectioner extends ExtendWordSelectionHandlerBase {

  @Override
  public boolean canSelect(@NotNull final PsiElement e) {
    return e instanceof JSReferenceExpression;
  }

  @Override
  public List<TextRange> select(@NotNull final PsiElement e, @NotNull final CharSequence editorText, final int cursorOffset, @NotNull final Editor editor) {
    final PsiElement sibling = e.getNextSibling();
    // The cast holds because canSelect admits only JSReferenceExpression, and select relies on
    // canSelect having accepted e.
    final JSReferenceExpression expr = (JSReferenceExpression) e;
    final PsiElement referenceName = expr.getReferenceNameElement();

    // The argument list must be the immediate next sibling, so whitespace or a comment before the
    // paren yields no range. For "a.b.foo(x)" the range is "foo(x)".
    if (referenceName != null && sibling instanceof JSArgumentList) {
      TextRange textRange = new TextRange(referenceName.getTextRange().getStartOffset(), sibling.getTextRange().getEndOffset());
      return Collections.singletonList(textRange);
    }

    return Collections.emptyList();
  }
}
