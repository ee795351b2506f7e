/*
 * Supplies JavaScript token knowledge to the shared Java-like line indent engine. A static table
 * translates lexer token types into the generic syntax elements that engine reasons about, and the
 * provider declines languages it should not handle. mapType is a plain lookup in that table, so
 * the table alone decides which tokens the engine can recognize.
 */
package com.intellij.lang.javascript.editing;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.psi.impl.source.codeStyle.SemanticEditorPosition;
import com.intellij.psi.impl.source.codeStyle.lineIndent.JavaLikeLangLineIndentProvider;
import com.intellij.psi.tree.IElementType;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import static com.intellij.psi.impl.source.codeStyle.lineIndent.JavaLikeLangLineIndentProvider.JavaLikeElement.*;

public class JSLineIndentProvider extends JavaLikeLangLineIndentProvider {

  /**
   * Filled once in the static initializer and only read afterwards. Token types absent from it map
   * to null in mapType.
   */
  private static final HashMap<IElementType, SemanticEditorPosition.SyntaxElement> SYNTAX_MAP = new HashMap<>();

  static {
    SYNTAX_MAP.put(JSTokenTypes.WHITE_SPACE, Whitespace);
    SYNTAX_MAP.put(JSTokenTypes.SEMICOLON, Semicolon);
    SYNTAX_MAP.put(JSTokenTypes.LBRACE, BlockOpeningBrace);
    SYNTAX_MAP.put(JSTokenTypes.RBRACE, BlockClosingBrace);

    // Embedded XML tags are mapped onto block braces: a start tag opens a level, and an end tag or
    // a self-closing tag end closes it. Tag nesting therefore indents like nested blocks.
    SYNTAX_MAP.put(JSTokenTypes.XML_START_TAG_START, BlockOpeningBrace);
    SYNTAX_MAP.put(JSTokenTypes.XML_END_TAG_START, BlockClosingBrace);
    SYNTAX_MAP.put(JSTokenTypes.XML_EMPTY_TAG_END, BlockClosingBrace);

    SYNTAX_MAP.put(JSTokenTypes.LBRACKET, ArrayOpeningBracket);
    SYNTAX_MAP.put(JSTokenTypes.RBRACKET, ArrayClosingBracket);
    SYNTAX_MAP.put(JSTokenTypes.LPAR, LeftParenthesis);
    SYNTAX_MAP.put(JSTokenTypes.RPAR, RightParenthesis);
    SYNTAX_MAP.put(JSTokenTypes.COLON, Colon);
    SYNTAX_MAP.put(JSTokenTypes.CASE_KEYWORD, SwitchCase);
    SYNTAX_MAP.put(JSTokenTypes.DEFAULT_KEYWORD, SwitchDefault);
    SYNTAX_MAP.put(JSTokenTypes.IF_KEYWORD, IfKeyword);
    SYNTAX_MAP.put(JSTokenTypes.ELSE_KEYWORD, ElseKeyword);
    SYNTAX_MAP.put(JSTokenTypes.FOR_KEYWORD, ForKeyword);
    SYNTAX_MAP.put(JSTokenTypes.DO_KEYWORD, DoKeyword);



    SYNTAX_MAP.put(JSTokenTypes.C_STYLE_COMMENT, BlockComment);
    SYNTAX_MAP.put(JSDocTokenTypes.DOC_COMMENT_END, DocBlockEnd);
    SYNTAX_MAP.put(JSDocTokenTypes.DOC_COMMENT_START, DocBlockStart);
    SYNTAX_MAP.put(JSTokenTypes.COMMA, Comma);
    SYNTAX_MAP.put(JSTokenTypes.END_OF_LINE_COMMENT, LineComment);
  }

  @Override
  public boolean isSuitableForLanguage(@NotNull Language language) {
    // Accepts JavaScript and any language derived from it, except dialects that isActionScript
    // rejects.
    return language.isKindOf(JavascriptLanguage.INSTANCE) && !isActionScript(language);
  }

  /**
   * True only for a JSLanguageDialect whose option holder has isECMA4 set; any other Language
   * instance never matches.
   */
  private static boolean isActionScript(@NotNull Language language){
    return language instanceof JSLanguageDialect && ((JSLanguageDialect)language).getOptionHolder().isECMA4;
  }

  @Override
  protected SemanticEditorPosition.SyntaxElement mapType(@NotNull IElementType tokenType) {
    // HashMap lookup that yields null for any token type not put in the static block, for example
    // an identifier.
    return SYNTAX_MAP.get(tokenType);
  }
}
