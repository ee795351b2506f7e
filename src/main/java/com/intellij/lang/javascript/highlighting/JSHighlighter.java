/*
 * Maps JavaScript tokens to colour keys and defines the keys that semantic highlighting uses for
 * declarations. A static table, filled once in the static initializer through put, gives each
 * token type one key. getTokenHighlights checks keywords first, then doc tag names, then the
 * table. Every key it returns goes through getMappedKey, so a dialect subclass can swap in its own
 * keys without copying the table. The dialect options object chooses the lexer, and in the base
 * getKeywords the isECMA4 flag chooses the keyword set.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptHighlightingLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.HighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.StringEscapesTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

/**
 * Syntax highlighting of JavaScript: the colours of tokens, and the keys that semantic highlighting
 * uses for declarations. Dialects refine it by their keyword set and by mapping keys to their own.
 */
public class JSHighlighter extends SyntaxHighlighterBase {
  /**
   * Each key is created with a fallback key. A colour scheme that does not set JS.KEYWORD shows
   * keywords in the default keyword colour.
   */
  public static final TextAttributesKey JS_KEYWORD = createTextAttributesKey("JS.KEYWORD", DefaultLanguageHighlighterColors.KEYWORD);
  public static final TextAttributesKey JS_STRING = createTextAttributesKey("JS.STRING", DefaultLanguageHighlighterColors.STRING);
  public static final TextAttributesKey JS_NUMBER = createTextAttributesKey("JS.NUMBER", DefaultLanguageHighlighterColors.NUMBER);
  /**
   * Regular expressions fall back to the string colour, so they look like strings until a scheme
   * gives them their own colour.
   */
  public static final TextAttributesKey JS_REGEXP = createTextAttributesKey("JS.REGEXP", DefaultLanguageHighlighterColors.STRING);
  public static final TextAttributesKey JS_LINE_COMMENT =
    createTextAttributesKey("JS.LINE_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT);
  public static final TextAttributesKey JS_BLOCK_COMMENT =
    createTextAttributesKey("JS.BLOCK_COMMENT", DefaultLanguageHighlighterColors.BLOCK_COMMENT);
  public static final TextAttributesKey JS_DOC_COMMENT = createTextAttributesKey("JS.DOC_COMMENT", DefaultLanguageHighlighterColors.DOC_COMMENT);
  public static final TextAttributesKey JS_DOC_TAG = createTextAttributesKey("JS.DOC_TAG", DefaultLanguageHighlighterColors.DOC_COMMENT_TAG);
  public static final TextAttributesKey JS_OPERATION_SIGN =
    createTextAttributesKey("JS.OPERATION_SIGN", DefaultLanguageHighlighterColors.OPERATION_SIGN);
  /**
   * This key falls back to another JavaScript key, not to a default one. The arrow follows
   * whatever colour operators have unless it is set on its own.
   */
  public static final TextAttributesKey FUNCTION_ARROW = createTextAttributesKey("JS.FUNCTION_ARROW", JS_OPERATION_SIGN);
  public static final TextAttributesKey JS_PARENTHS = createTextAttributesKey("JS.PARENTHS", DefaultLanguageHighlighterColors.PARENTHESES);
  public static final TextAttributesKey JS_BRACKETS = createTextAttributesKey("JS.BRACKETS", DefaultLanguageHighlighterColors.BRACKETS);
  public static final TextAttributesKey JS_BRACES = createTextAttributesKey("JS.BRACES", DefaultLanguageHighlighterColors.BRACES);
  public static final TextAttributesKey JS_COMMA = createTextAttributesKey("JS.COMMA", DefaultLanguageHighlighterColors.COMMA);
  public static final TextAttributesKey JS_DOT = createTextAttributesKey("JS.DOT", DefaultLanguageHighlighterColors.DOT);
  public static final TextAttributesKey JS_SEMICOLON = createTextAttributesKey("JS.SEMICOLON", DefaultLanguageHighlighterColors.SEMICOLON);
  public static final TextAttributesKey JS_BAD_CHARACTER = createTextAttributesKey("JS.BADCHARACTER", HighlighterColors.BAD_CHARACTER);
  public static final TextAttributesKey JS_VALID_STRING_ESCAPE =
    createTextAttributesKey("JS.VALID_STRING_ESCAPE", DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE);
  public static final TextAttributesKey JS_INVALID_STRING_ESCAPE =
    createTextAttributesKey("JS.INVALID_STRING_ESCAPE", DefaultLanguageHighlighterColors.INVALID_STRING_ESCAPE);
  public static final TextAttributesKey JS_XML_TAG = createTextAttributesKey("JS.XML_TAG", DefaultLanguageHighlighterColors.MARKUP_TAG);
  public static final TextAttributesKey JS_XML_ATTRIBUTE =
    createTextAttributesKey("JS.XML_ATTRIBUTE", DefaultLanguageHighlighterColors.MARKUP_ATTRIBUTE);
  public static final TextAttributesKey JS_XML_ENTITY = createTextAttributesKey("JS.XML_ENTITY", DefaultLanguageHighlighterColors.MARKUP_ENTITY);

  // keys of semantic highlighting
  public static final TextAttributesKey JS_LOCAL_VARIABLE =
    createTextAttributesKey("JS.LOCAL_VARIABLE", DefaultLanguageHighlighterColors.LOCAL_VARIABLE);
  public static final TextAttributesKey JS_GLOBAL_VARIABLE =
    createTextAttributesKey("JS.GLOBAL_VARIABLE", DefaultLanguageHighlighterColors.GLOBAL_VARIABLE);
  public static final TextAttributesKey JS_PARAMETER = createTextAttributesKey("JS.PARAMETER", DefaultLanguageHighlighterColors.PARAMETER);
  public static final TextAttributesKey JS_INSTANCE_MEMBER_VARIABLE =
    createTextAttributesKey("JS.INSTANCE_MEMBER_VARIABLE", DefaultLanguageHighlighterColors.INSTANCE_FIELD);
  public static final TextAttributesKey JS_INSTANCE_MEMBER_FUNCTION =
    createTextAttributesKey("JS.INSTANCE_MEMBER_FUNCTION", DefaultLanguageHighlighterColors.INSTANCE_METHOD);
  public static final TextAttributesKey JS_GLOBAL_FUNCTION =
    createTextAttributesKey("JS.GLOBAL_FUNCTION", DefaultLanguageHighlighterColors.FUNCTION_DECLARATION);
  public static final TextAttributesKey JS_CLASS = createTextAttributesKey("JS.CLASS", DefaultLanguageHighlighterColors.CLASS_NAME);

  /**
   * One key per token type. It is written only during class initialization, and a later put for
   * the same type replaces the earlier key.
   */
  private static final Map<IElementType, TextAttributesKey> TOKEN_KEYS = new HashMap<>();

  static {
    // Template parts, backquotes, heredoc bodies and XML attribute values all take the string
    // colour, along with both kinds of quoted literal.
    put(JS_STRING, JSTokenTypes.STRING_LITERAL, JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL, JSTokenTypes.STRING_LITERAL_PART,
        JSTokenTypes.STRING_TEMPLATE_PART, JSTokenTypes.BACKQUOTE, JSTokenTypes.HEREDOC_BODY, JSTokenTypes.XML_ATTR_VALUE,
        JSTokenTypes.XML_ATTR_VALUE_START, JSTokenTypes.XML_ATTR_VALUE_END);
    put(JS_NUMBER, JSTokenTypes.NUMERIC_LITERAL);
    put(JS_REGEXP, JSTokenTypes.REGEXP_LITERAL);
    put(JS_LINE_COMMENT, JSTokenTypes.END_OF_LINE_COMMENT);
    put(JS_BLOCK_COMMENT, JSTokenTypes.C_STYLE_COMMENT, JSTokenTypes.XML_STYLE_COMMENT);
    // Every token inside a doc comment gets the doc comment colour. Doc tag names are handled
    // separately in getTokenHighlights.
    put(JS_DOC_COMMENT, JSTokenTypes.DOC_COMMENT, JSDocTokenTypes.DOC_COMMENT_START, JSDocTokenTypes.DOC_COMMENT_END,
        JSDocTokenTypes.DOC_COMMENT_LEADING_ASTERISK, JSDocTokenTypes.DOC_COMMENT_DATA, JSDocTokenTypes.DOC_SPACE,
        JSDocTokenTypes.DOC_TAG_VALUE_TOKEN, JSDocTokenTypes.DOC_LBRACE, JSDocTokenTypes.DOC_RBRACE, JSDocTokenTypes.DOC_LPAR,
        JSDocTokenTypes.DOC_RPAR, JSDocTokenTypes.DOC_LBRACKET, JSDocTokenTypes.DOC_RBRACKET, JSDocTokenTypes.DOC_LT,
        JSDocTokenTypes.DOC_GT);
    put(JS_DOC_TAG, JSDocTokenTypes.DOC_TAG_NAME);
    put(JS_OPERATION_SIGN, JSTokenTypes.EQ, JSTokenTypes.PLUSEQ, JSTokenTypes.MINUSEQ, JSTokenTypes.MULTEQ, JSTokenTypes.MULTMULTEQ,
        JSTokenTypes.DIVEQ, JSTokenTypes.PERCEQ, JSTokenTypes.LTLTEQ, JSTokenTypes.GTGTEQ, JSTokenTypes.GTGTGTEQ, JSTokenTypes.ANDEQ,
        JSTokenTypes.OREQ, JSTokenTypes.XOREQ, JSTokenTypes.ANDANDEQ, JSTokenTypes.OROREQ, JSTokenTypes.QUEST_QUEST_EQ,
        JSTokenTypes.LT, JSTokenTypes.GT, JSTokenTypes.LE, JSTokenTypes.GE, JSTokenTypes.EQEQ, JSTokenTypes.NE, JSTokenTypes.EQEQEQ,
        JSTokenTypes.NEQEQ, JSTokenTypes.PLUS, JSTokenTypes.MINUS, JSTokenTypes.MULT, JSTokenTypes.MULTMULT, JSTokenTypes.DIV,
        JSTokenTypes.PERC, JSTokenTypes.PLUSPLUS, JSTokenTypes.MINUSMINUS, JSTokenTypes.LTLT, JSTokenTypes.GTGT, JSTokenTypes.GTGTGT,
        JSTokenTypes.AND, JSTokenTypes.OR, JSTokenTypes.XOR, JSTokenTypes.EXCL, JSTokenTypes.TILDE, JSTokenTypes.ANDAND,
        JSTokenTypes.OROR, JSTokenTypes.QUEST, JSTokenTypes.QUEST_QUEST, JSTokenTypes.COLON, JSTokenTypes.COLON_COLON,
        JSTokenTypes.PIPE, JSTokenTypes.DOT_DOT_DOT, JSTokenTypes.AT, JSTokenTypes.SHARP);
    put(FUNCTION_ARROW, JSTokenTypes.EQGT);
    put(JS_PARENTHS, JSTokenTypes.LPAR, JSTokenTypes.RPAR);
    put(JS_BRACKETS, JSTokenTypes.LBRACKET, JSTokenTypes.RBRACKET);
    // The dollar sign and the script start and end markers of embedded XML take the brace colour,
    // so the delimiters of embedded expressions match braces.
    put(JS_BRACES, JSTokenTypes.LBRACE, JSTokenTypes.RBRACE, JSTokenTypes.LBRACE_OR, JSTokenTypes.OR_RBRACE, JSTokenTypes.DOLLAR,
        JSTokenTypes.XML_JS_SCRIPT_START, JSTokenTypes.XML_JS_SCRIPT_END);
    put(JS_COMMA, JSTokenTypes.COMMA);
    // The elvis operator, the double dot and the start of a generic signature take the same colour
    // as a plain dot.
    put(JS_DOT, JSTokenTypes.DOT, JSTokenTypes.ELVIS, JSTokenTypes.DOT_DOT, JSTokenTypes.GENERIC_SIGNATURE_START);
    put(JS_SEMICOLON, JSTokenTypes.SEMICOLON);
    put(JS_BAD_CHARACTER, JSTokenTypes.BAD_CHARACTER);
    put(JS_VALID_STRING_ESCAPE, StringEscapesTokenTypes.VALID_STRING_ESCAPE_TOKEN);
    // Both invalid character escapes and invalid unicode escapes share one key.
    put(JS_INVALID_STRING_ESCAPE, StringEscapesTokenTypes.INVALID_CHARACTER_ESCAPE_TOKEN, StringEscapesTokenTypes.INVALID_UNICODE_ESCAPE_TOKEN);
    put(JS_XML_TAG, JSTokenTypes.XML_START_TAG_START, JSTokenTypes.XML_END_TAG_START, JSTokenTypes.XML_TAG_END,
        JSTokenTypes.XML_EMPTY_TAG_END, JSTokenTypes.XML_TAG_NAME, JSTokenTypes.XML_START_TAG_LIST, JSTokenTypes.XML_END_TAG_LIST,
        JSStubElementTypes.XML_JS_GENERIC_ARG_SCRIPT);
    put(JS_XML_ATTRIBUTE, JSTokenTypes.XML_NAME, JSTokenTypes.XML_ATTR_EQUAL);
    put(JS_XML_ENTITY, JSTokenTypes.XML_ENTITY_REF);
  }

  /**
   * Binds every given token type to the key, overwriting any earlier binding of the same type.
   */
  private static void put(TextAttributesKey key, IElementType... types) {
    for (IElementType type : types) {
      TOKEN_KEYS.put(type, key);
    }
  }

  /**
   * Passed to each new highlighting lexer. Its isECMA4 flag also picks the keyword set in
   * getKeywords.
   */
  @NotNull private final DialectOptionHolder myDialectOptionsHolder;
  private final boolean mySkipKeywordHighlights;

  /**
   * @param skipKeywordHighlights true to leave keywords uncoloured, for contexts where keyword
   *                              colouring is done otherwise
   */
  public JSHighlighter(@NotNull DialectOptionHolder dialectOptionsHolder, boolean skipKeywordHighlights) {
    myDialectOptionsHolder = dialectOptionsHolder;
    mySkipKeywordHighlights = skipKeywordHighlights;
  }

  @Override
  @NotNull
  public Lexer getHighlightingLexer() {
    // A fresh lexer is built on each call, so no lexer state is shared between callers.
    return new JavaScriptHighlightingLexer(myDialectOptionsHolder);
  }

  @Override
  @NotNull
  public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
    // Keywords are checked before the table, so a keyword type always gets the keyword colour (or
    // none) and never a table entry.
    if (getKeywords().contains(tokenType)) {
      // With skipping on, the result is an empty array rather than a fall-through to the table, so
      // keywords are left uncoloured. Otherwise the keyword key is mapped, so TypeScript returns
      // its own keyword key here.
      return mySkipKeywordHighlights ? TextAttributesKey.EMPTY_ARRAY : pack(getMappedKey(JS_KEYWORD));
    }
    if (tokenType == JSDocTokenTypes.DOC_TAG_NAME) {
      // Two keys are returned, the doc comment key first and then the doc tag key, each mapped for
      // the dialect. The tag name therefore carries both.
      return pack(getMappedKey(JS_DOC_COMMENT), getMappedKey(JS_DOC_TAG));
    }
    TextAttributesKey key = TOKEN_KEYS.get(tokenType);
    // Token types with no entry, such as identifiers and whitespace, get an empty array and keep
    // the editor's plain text colour. For example, NUMERIC_LITERAL gives one mapped JS_NUMBER key.
    return key != null ? pack(getMappedKey(key)) : TextAttributesKey.EMPTY_ARRAY;
  }

  /**
   * The words coloured as keywords; words that may also be names are left out.
   */
  @NotNull
  public TokenSet getKeywords() {
    // Subclasses override this to fix their own set whatever the flag says, as the ActionScript
    // and TypeScript highlighters do.
    return myDialectOptionsHolder.isECMA4 ? JSKeywordSets.AS_KEYWORDS : JSKeywordSets.JS_RESERVED_AND_STRICT_KEYWORDS;
  }

  /**
   * The key of this dialect that stands for the given JavaScript key; plain JavaScript keeps it.
   */
  @NotNull
  public TextAttributesKey getMappedKey(@NotNull TextAttributesKey original) {
    // Plain JavaScript keeps every key unchanged. Overrides must return a non-null key, returning
    // the original when they have no replacement.
    return original;
  }
}
