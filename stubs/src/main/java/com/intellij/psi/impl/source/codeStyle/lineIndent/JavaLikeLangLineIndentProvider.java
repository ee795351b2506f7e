// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.codeStyle.lineIndent;

import com.intellij.lang.Language;
import com.intellij.psi.impl.source.codeStyle.SemanticEditorPosition;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes the indent of a new line in a language with a Java-like syntax, from the kinds of the tokens around it.
 */
public abstract class JavaLikeLangLineIndentProvider {
  public enum JavaLikeElement implements SemanticEditorPosition.SyntaxElement {
    Whitespace, Semicolon, BlockOpeningBrace, BlockClosingBrace, ArrayOpeningBracket, ArrayClosingBracket, RightParenthesis,
    LeftParenthesis, Colon, SwitchCase, SwitchDefault, ElseKeyword, IfKeyword, ForKeyword, TryKeyword, DoKeyword, BlockComment,
    DocBlockStart, DocBlockEnd, LineComment, Comma, LanguageStartDelimiter
  }

  public abstract boolean isSuitableForLanguage(@NotNull Language language);

  @Nullable
  protected abstract SemanticEditorPosition.SyntaxElement mapType(@NotNull IElementType tokenType);
}
