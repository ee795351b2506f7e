package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lexer.DelegateLexer;
import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

/**
 * The lexer used to index the to-do items of JavaScript files: directive comments (global a,
 * jshint options...) are tool settings, not comments, so they are given as plain tokens and
 * their words are not taken for to-do patterns.
 */
public class JSDirectiveCommentLexer extends DelegateLexer {
  public JSDirectiveCommentLexer(@NotNull Lexer delegate) {
    super(delegate);
  }

  @Override
  public IElementType getTokenType() {
    IElementType type = super.getTokenType();
    // The token type is checked first, so the text is read only for block comments.
    if (JSDirectiveCommentUtil.isDirectiveCommentTokenType(type)) {
      CharSequence text = getBufferSequence().subSequence(getTokenStart(), getTokenEnd());
      if (JSDirectiveCommentUtil.isDirectiveComment(text)) {
        // Giving the token a non-comment type keeps the to-do scan from reading it.
        return JSTokenTypes.BAD_CHARACTER;
      }
    }
    return type;
  }
}
