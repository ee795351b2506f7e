/*
 * Lets the selection-quoting typed handler leave a JavaScript selection that starts with { or [
 * unwrapped when a quote or brace is typed over it, unless the caret sits inside a reference or
 * indexed property access.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.editorActions.SelectionQuotingTypedHandler;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

public class JSSelectionDequotingFilter extends SelectionQuotingTypedHandler.DequotingFilter {
  @Override
  public boolean skipReplacementQuotesOrBraces(@NotNull PsiFile file, @NotNull Editor editor, @NotNull String selectedText, char quoteChar) {
    if (selectedText.startsWith("{") || selectedText.startsWith("[")) {
      //return true if we are in object literal or array literal context
      int pos = editor.getCaretModel().getOffset();
      // Inspects the token just before the caret. At offset 0 it uses offset 0 itself instead of a
      // negative offset.
      PsiElement element = file.findElementAt(pos > 0 ? pos - 1 : 0);
      // Skipping needs all three conditions: a token was found, its parent is JavaScript or a
      // dialect of it, and no enclosing reference or indexed access expression exists.
      if (element != null &&
          element.getParent().getLanguage().isKindOf(JavascriptLanguage.INSTANCE) &&
          PsiTreeUtil.getParentOfType(element, new Class[] {JSReferenceExpression.class, JSIndexedPropertyAccessExpression.class}) == null) return true;
    }
    // Selections not starting with { or [, and every other context, keep the normal replacement.
    return false;
  }
}
