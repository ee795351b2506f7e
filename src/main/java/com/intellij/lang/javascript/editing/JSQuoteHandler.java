package com.intellij.lang.javascript.editing;

import com.intellij.codeInsight.editorActions.JavaLikeQuoteHandler;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * Quotes of JavaScript strings, so that typing a quote inserts the closing one too and typing the
 * closing quote just steps over it. Adjacent string literals are joined with "+" when a line is
 * split inside a string.
 */
public class JSQuoteHandler implements JavaLikeQuoteHandler {
  /**
   * Escapes and template parts are included, so a caret in an escape sequence or in template text
   * counts as inside a literal.
   */
  private static final TokenSet LITERAL_TOKENS =
    TokenSet.orSet(JSTokenTypes.STRING_LITERALS, StringEscapesTokenTypes.STRING_LITERAL_ESCAPES,
                   TokenSet.create(JSTokenTypes.STRING_TEMPLATE_PART));

  @Override
  public boolean isClosingQuote(HighlighterIterator iterator, int offset) {
    IElementType type = iterator.getTokenType();
    if (type == JSTokenTypes.BACKQUOTE) {
      return isClosingBackquote(iterator, offset);
    }
    if (!JSTokenTypes.STRING_LITERALS.contains(type)) return false;
    // For "ab" spanning 10 to 14, only offset 13 closes; a bare quote token of length 1 is always
    // an opening one.
    int start = iterator.getStart();
    int end = iterator.getEnd();
    // the last character of a literal longer than just its opening quote
    return offset == end - 1 && end - start > 1;
  }

  /**
   * A backquote closes a template when a template started before it; the substitutions ${...} of
   * the template are walked over, braces inside them counted.
   */
  private static boolean isClosingBackquote(HighlighterIterator iterator, int offset) {
    // Only an offset at the backquote token's own start counts.
    if (offset != iterator.getStart()) return false;
    int steps = 0;
    int depth = 0;
    boolean opened = false;
    // Walks backwards from the backquote; at the first token of the text the loop stops and the
    // result stays false.
    while (!iterator.atEnd() && iterator.getStart() > 0) {
      iterator.retreat();
      steps++;
      if (iterator.atEnd()) break;
      IElementType type = iterator.getTokenType();
      // A closing brace ends a ${...} substitution. Every token up to its matching opening brace
      // is skipped, whatever it is.
      if (type == JSTokenTypes.RBRACE) depth++;
      if (depth > 0) {
        if (type == JSTokenTypes.LBRACE) depth--;
        continue;
      }
      // The loop stops right after the flip, so the result is true exactly when a backquote comes
      // before any token outside a template.
      if (type == JSTokenTypes.BACKQUOTE) {
        opened = !opened;
        break;
      }
      // Any other token outside braces means no template is open, so this backquote opens one.
      if (type != JSTokenTypes.STRING_TEMPLATE_PART && type != JSTokenTypes.DOLLAR &&
          !StringEscapesTokenTypes.STRING_LITERAL_ESCAPES.contains(type)) break;
    }
    // The caller's iterator is moved back by as many tokens as were retreated, which restores its
    // position.
    for (int i = 0; i < steps; i++) iterator.advance();
    return opened;
  }

  @Override
  public boolean isOpeningQuote(HighlighterIterator iterator, int offset) {
    IElementType type = iterator.getTokenType();
    if (type == JSTokenTypes.BACKQUOTE) {
      // A backquote opens exactly when it does not close a template, so both checks do the same
      // walk.
      return offset == iterator.getStart() && !isClosingBackquote(iterator, offset);
    }
    return JSTokenTypes.STRING_LITERALS.contains(type) && offset == iterator.getStart();
  }

  /**
   * The literal that starts at the offset runs to the end of its line without a closing quote.
   */
  @Override
  public boolean hasNonClosedLiteral(Editor editor, HighlighterIterator iterator, int offset) {
    Document document = editor.getDocument();
    CharSequence text = document.getCharsSequence();
    int start = iterator.getStart();
    // Clamped so that charAt never reads past the text.
    int end = Math.min(iterator.getEnd(), text.length());
    // An empty range counts as unclosed.
    if (start >= end) return true;
    char quote = text.charAt(start);
    int lineEnd = document.getLineEndOffset(document.getLineNumber(start));
    // A lone quote character has nothing that closes it.
    if (end - start == 1) return true;
    // A token that runs past the end of its first line counts as closed.
    if (end > lineEnd) return false;
    char last = text.charAt(end - 1);
    // Unclosed when the last character is not the opening quote, or when a backslash comes before
    // it, as in 'ab\'.
    return last != quote || end - 2 >= start && text.charAt(end - 2) == '\\';
  }

  @Override
  public boolean isInsideLiteral(HighlighterIterator iterator) {
    return LITERAL_TOKENS.contains(iterator.getTokenType());
  }

  @Override
  public TokenSet getConcatenatableStringTokenTypes() {
    // Only plain string literals are joined with "+"; template parts are not in this set.
    return JSTokenTypes.STRING_LITERALS;
  }

  @Override
  public String getStringConcatenationOperatorRepresentation() {
    return "+";
  }
}
