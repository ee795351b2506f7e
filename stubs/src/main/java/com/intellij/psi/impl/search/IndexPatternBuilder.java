// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.search;

import com.intellij.lexer.Lexer;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells the to-do index how to lex a file and where its comments are.
 */
public interface IndexPatternBuilder {
  @Nullable
  Lexer getIndexingLexer(@NotNull PsiFile file);

  @Nullable
  TokenSet getCommentTokenSet(@NotNull PsiFile file);

  int getCommentStartDelta(IElementType tokenType);

  int getCommentEndDelta(IElementType tokenType);

  @NotNull
  default String getCharsAllowedInContinuationPrefix(@NotNull IElementType tokenType) {
    return "";
  }
}
