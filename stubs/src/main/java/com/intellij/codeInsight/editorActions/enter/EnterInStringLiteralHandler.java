// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions.enter;

import com.intellij.codeInsight.editorActions.JavaLikeQuoteHandler;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enter inside a one-line string literal splits it in two literals joined by the concatenation operator:
 * "ab|cd" becomes "ab" + (line break) "cd".
 */
public class EnterInStringLiteralHandler extends EnterHandlerDelegateAdapter {
  @Override
  public Result preprocessEnter(@NotNull PsiFile file,
                                @NotNull Editor editor,
                                @NotNull Ref<Integer> caretOffsetRef,
                                @NotNull Ref<Integer> caretAdvance,
                                @NotNull DataContext dataContext,
                                EditorActionHandler originalHandler) {
    int caretOffset = caretOffsetRef.get();
    PsiElement psiAtOffset = file.findElementAt(caretOffset);
    if (psiAtOffset == null) {
      return Result.Continue;
    }
    JavaLikeQuoteHandler quoteHandler = getJavaLikeQuoteHandler(editor, psiAtOffset);
    ASTNode token = psiAtOffset.getNode();
    if (quoteHandler == null || token == null || !quoteHandler.getConcatenatableStringTokenTypes().contains(token.getElementType())) {
      return Result.Continue;
    }
    TextRange range = token.getTextRange();
    String text = token.getText();
    if (caretOffset <= range.getStartOffset() || caretOffset >= range.getEndOffset() || text.isEmpty()) {
      return Result.Continue;
    }
    char quote = text.charAt(0);
    String operator = quoteHandler.getStringConcatenationOperatorRepresentation();
    String insert = quote + " " + operator + " " + quote;
    editor.getDocument().insertString(caretOffset, insert);
    caretOffsetRef.set(caretOffset + 2 + operator.length());
    return Result.Default;
  }

  /**
   * Always null in this stub, so only subclasses that override this ever split a literal; the
   * IDE's version returns the file's quote handler whenever that is a JavaLikeQuoteHandler.
   */
  @Nullable
  protected JavaLikeQuoteHandler getJavaLikeQuoteHandler(@NotNull Editor editor, @NotNull PsiElement psiAtOffset) {
    return null;
  }
}
