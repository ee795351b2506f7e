/*
 * Tells the editor which JavaScript and JSDoc tokens form bracket pairs and adjusts how pairs are
 * matched and closed automatically. getPairs supplies the pair table,
 * isPairedBracesAllowedBeforeType lets a closer be inserted only before whitespace, comments,
 * separators, closers and a few similar tokens, getCodeConstructStart finds where the construct
 * owning a brace begins, and shouldStopMatch ends a forward search early at a ')' in one case.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.codeInsight.highlighting.BraceMatcherTerminationAspect;
import com.intellij.lang.BracePair;
import com.intellij.lang.PairedBraceMatcher;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSBraceMatcher implements PairedBraceMatcher, BraceMatcherTerminationAspect {
  /**
   * Only the JavaScript curly brace pair is marked structural; the parentheses, brackets and every
   * JSDoc pair are not.
   */
  private static final BracePair PAIRS[] =
    {
      new BracePair(JSTokenTypes.LPAR, JSTokenTypes.RPAR, false),
      new BracePair(JSTokenTypes.LBRACKET, JSTokenTypes.RBRACKET, false),
      new BracePair(JSTokenTypes.LBRACE, JSTokenTypes.RBRACE, true),
      new BracePair(JSDocTokenTypes.DOC_LBRACE, JSDocTokenTypes.DOC_RBRACE, false),
      new BracePair(JSDocTokenTypes.DOC_LPAR, JSDocTokenTypes.DOC_RPAR, false),
      new BracePair(JSDocTokenTypes.DOC_LBRACKET, JSDocTokenTypes.DOC_RBRACKET, false),
      new BracePair(JSDocTokenTypes.DOC_LT, JSDocTokenTypes.DOC_GT, false),
    };

  @NotNull
  public BracePair[] getPairs() {
    return PAIRS;
  }

  /**
   * A null token type also allows insertion, and '>' allows it only when the opener is '{'.
   */
  public boolean isPairedBracesAllowedBeforeType(@NotNull final IElementType lbraceType, @Nullable final IElementType tokenType) {
    return JSTokenTypes.WHITE_SPACE == tokenType || JSTokenTypes.COMMENTS.contains(tokenType) ||
           tokenType == JSTokenTypes.SEMICOLON ||
           tokenType == JSTokenTypes.COMMA ||
           tokenType == JSTokenTypes.RPAR ||
           tokenType == JSTokenTypes.RBRACKET ||
           tokenType == JSTokenTypes.RBRACE ||
           tokenType == JSTokenTypes.STRING_TEMPLATE_PART ||
           tokenType == JSTokenTypes.BACKQUOTE ||
           (tokenType == JSTokenTypes.GT && lbraceType == JSTokenTypes.LBRACE) ||
           tokenType == JSDocTokenTypes.DOC_SPACE ||
           tokenType == JSDocTokenTypes.DOC_COMMENT_DATA ||
           tokenType == JSDocTokenTypes.DOC_RBRACE ||
           tokenType == JSDocTokenTypes.DOC_RPAR ||
           tokenType == JSDocTokenTypes.DOC_RBRACKET ||
           tokenType == JSDocTokenTypes.DOC_GT ||
           (null == tokenType);
  }

  /**
   * Falls back to the brace offset itself when no element or only the file is found. For a '{'
   * whose parent is a block statement, the block's own parent is used, so a function body's
   * construct starts at the function rather than at the brace.
   */
  public int getCodeConstructStart(final PsiFile file, final int openingBraceOffset) {
    final PsiElement element = file.findElementAt(openingBraceOffset);
    if (element == null || element instanceof PsiFile) return openingBraceOffset;
    PsiElement parent = element.getParent();
    if (parent instanceof JSBlockStatement) {
      parent = parent.getParent();
    }
    return parent.getTextRange().getStartOffset();
  }

  /**
   * When searching forward for the closer of a brace other than '(', reaching a ')' directly
   * preceded by that same opening type, with at most one whitespace token between them, stops the
   * match.
   */
  public boolean shouldStopMatch(boolean forward, @NotNull IElementType braceType, @NotNull HighlighterIterator iterator) {
    IElementType currType = iterator.getTokenType();
    if (forward && (currType == JSTokenTypes.RPAR)) {
      int retreatCount = 0;
      if (braceType != JSTokenTypes.LPAR) {
        iterator.retreat();

        retreatCount++;
        currType = iterator.getTokenType();
        if (currType == JSTokenTypes.WHITE_SPACE) {
          iterator.retreat();
          retreatCount++;
          currType = iterator.getTokenType();
        }

        // Advance as many times as we retreated so the caller's iterator ends at the ')' it
        // started from.
        while(retreatCount > 0) {
          iterator.advance();
          --retreatCount;
        }

        if (currType == braceType) return true;
      }
    }
    return false;
  }
}
