/*
 * Turns off spell checking for directive comments in JavaScript files. A comment whose token type
 * can carry a directive and whose text is recognized as a directive gets the empty tokenizer. Any
 * other element gets null, meaning this provider supplies no tokenizer.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.highlighting.JSSpellcheckerProvider;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.util.JSDirectiveCommentUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.Tokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDirectiveCommentSpellcheckerProvider implements JSSpellcheckerProvider {

  @Override
  public @Nullable Tokenizer getTokenizer(@NotNull PsiElement element) {
    PsiFile psiFile = element.getContainingFile();
    if (psiFile instanceof JSFile && element instanceof PsiComment) {
      PsiComment comment = (PsiComment)element;
      IElementType type = comment.getTokenType();
      // The token type is checked before the comment text is read and parsed.
      if (JSDirectiveCommentUtil.isDirectiveCommentTokenType(type)) {
        CharSequence commentChars = getCommentChars(comment);
        if (JSDirectiveCommentUtil.isDirectiveComment(commentChars)) {
          return SpellcheckingStrategy.EMPTY_TOKENIZER;
        }
      }
    }
    return null;
  }

  /**
   * Reads the AST node's characters when a node exists, and otherwise falls back to the element's
   * text.
   */
  private static @NotNull CharSequence getCommentChars(@NotNull PsiComment comment) {
    ASTNode node = comment.getNode();
    if (node != null) {
      return node.getChars();
    } else {
      return comment.getText();
    }
  }
}
