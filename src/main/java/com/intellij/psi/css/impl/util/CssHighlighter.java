/*
 * Maps CSS token types to text attribute keys for the editor. The static block fills ourMap once
 * from token sets and from single types. getHighlightingLexer supplies a CssHighlighterLexer built
 * with the value identifiers from CssElementDescriptorFactory2, and getTokenHighlights looks each
 * token type up in the map. Several mapped types are produced by that lexer's retyping rather than
 * by the plain lexer: property names, value keywords, tag, class, pseudo and attribute names, and
 * colors. The map and the lexer must therefore agree on those types.
 */
package com.intellij.psi.css.impl.util;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.editor.HighlighterColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.util.scheme.CssElementDescriptorFactory2;
import com.intellij.psi.tree.IElementType;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import static com.intellij.openapi.editor.colors.TextAttributesKey.createTextAttributesKey;

/**
 * Colors of CSS tokens.
 */
public class CssHighlighter extends SyntaxHighlighterBase {
  /**
   * Each key has an external name that color schemes store, plus a default key it falls back to
   * when a scheme does not set it.
   */
  public static final TextAttributesKey CSS_COMMENT = createTextAttributesKey("CSS.COMMENT", DefaultLanguageHighlighterColors.BLOCK_COMMENT);
  public static final TextAttributesKey CSS_KEYWORD = createTextAttributesKey("CSS.KEYWORD", DefaultLanguageHighlighterColors.KEYWORD);
  public static final TextAttributesKey CSS_IDENT = createTextAttributesKey("CSS.IDENT", DefaultLanguageHighlighterColors.IDENTIFIER);
  public static final TextAttributesKey CSS_PROPERTY_NAME = createTextAttributesKey("CSS.PROPERTY_NAME", DefaultLanguageHighlighterColors.INSTANCE_FIELD);
  /**
   * Value keywords share the keyword fallback, and CSS_COLOR shares the number fallback, so each
   * looks like the other until a scheme separates them.
   */
  public static final TextAttributesKey CSS_PROPERTY_VALUE = createTextAttributesKey("CSS.PROPERTY_VALUE", DefaultLanguageHighlighterColors.KEYWORD);
  public static final TextAttributesKey CSS_TAG_NAME = createTextAttributesKey("CSS.TAG_NAME", DefaultLanguageHighlighterColors.MARKUP_TAG);
  public static final TextAttributesKey CSS_CLASS_NAME = createTextAttributesKey("CSS.CLASS_NAME", DefaultLanguageHighlighterColors.CLASS_NAME);
  public static final TextAttributesKey CSS_ID_SELECTOR = createTextAttributesKey("CSS.ID_SELECTOR", DefaultLanguageHighlighterColors.INSTANCE_METHOD);
  public static final TextAttributesKey CSS_PSEUDO = createTextAttributesKey("CSS.PSEUDO", DefaultLanguageHighlighterColors.INSTANCE_METHOD);
  public static final TextAttributesKey CSS_ATTRIBUTE_NAME = createTextAttributesKey("CSS.ATTRIBUTE_NAME", DefaultLanguageHighlighterColors.MARKUP_ATTRIBUTE);
  public static final TextAttributesKey CSS_FUNCTION = createTextAttributesKey("CSS.FUNCTION", DefaultLanguageHighlighterColors.FUNCTION_DECLARATION);
  public static final TextAttributesKey CSS_NUMBER = createTextAttributesKey("CSS.NUMBER", DefaultLanguageHighlighterColors.NUMBER);
  public static final TextAttributesKey CSS_COLOR = createTextAttributesKey("CSS.COLOR", DefaultLanguageHighlighterColors.NUMBER);
  public static final TextAttributesKey CSS_STRING = createTextAttributesKey("CSS.STRING", DefaultLanguageHighlighterColors.STRING);
  public static final TextAttributesKey CSS_URL = createTextAttributesKey("CSS.URL", DefaultLanguageHighlighterColors.STRING);
  public static final TextAttributesKey CSS_IMPORTANT = createTextAttributesKey("CSS.IMPORTANT", DefaultLanguageHighlighterColors.KEYWORD);
  public static final TextAttributesKey CSS_OPERATION = createTextAttributesKey("CSS.OPERATION", DefaultLanguageHighlighterColors.OPERATION_SIGN);
  public static final TextAttributesKey CSS_BRACES = createTextAttributesKey("CSS.BRACES", DefaultLanguageHighlighterColors.BRACES);
  public static final TextAttributesKey CSS_PARENTHESES = createTextAttributesKey("CSS.PARENTHESES", DefaultLanguageHighlighterColors.PARENTHESES);
  public static final TextAttributesKey CSS_BRACKETS = createTextAttributesKey("CSS.BRACKETS", DefaultLanguageHighlighterColors.BRACKETS);
  public static final TextAttributesKey CSS_SEMICOLON = createTextAttributesKey("CSS.SEMICOLON", DefaultLanguageHighlighterColors.SEMICOLON);
  public static final TextAttributesKey CSS_COMMA = createTextAttributesKey("CSS.COMMA", DefaultLanguageHighlighterColors.COMMA);
  public static final TextAttributesKey CSS_DOT = createTextAttributesKey("CSS.DOT", DefaultLanguageHighlighterColors.DOT);
  public static final TextAttributesKey CSS_BAD_CHARACTER = createTextAttributesKey("CSS.BAD_CHARACTER", HighlighterColors.BAD_CHARACTER);

  /**
   * Filled once during class initialization and only read after that.
   */
  private static final Map<IElementType, TextAttributesKey> ourMap = new HashMap<>();

  static {
    // The sets go in first; a later put for a type that is also in one of these sets replaces that
    // entry, because HashMap keeps the last value.
    fillMap(ourMap, CssElementTypes.COMMENTS, CSS_COMMENT);
    fillMap(ourMap, CssElementTypes.KEYWORDS, CSS_KEYWORD);
    fillMap(ourMap, CssElementTypes.OPERATORS, CSS_OPERATION);
    // An identifier that the lexer did not retype keeps the plain identifier color.
    ourMap.put(CssElementTypes.CSS_IDENT, CSS_IDENT);
    ourMap.put(CssElementTypes.CSS_PROPERTY_NAME, CSS_PROPERTY_NAME);
    ourMap.put(CssElementTypes.CSS_PROPERTY_VALUE, CSS_PROPERTY_VALUE);
    ourMap.put(CssElementTypes.CSS_TAG_NAME, CSS_TAG_NAME);
    ourMap.put(CssElementTypes.CSS_CLASS_NAME, CSS_CLASS_NAME);
    // CSS_HASH keeps its type only in selectors, where it is colored as an id; in a property value
    // the lexer turns it into CSS_COLOR.
    ourMap.put(CssElementTypes.CSS_HASH, CSS_ID_SELECTOR);
    ourMap.put(CssElementTypes.CSS_PSEUDO, CSS_PSEUDO);
    ourMap.put(CssElementTypes.CSS_ATTRIBUTE_NAME, CSS_ATTRIBUTE_NAME);
    ourMap.put(CssElementTypes.CSS_FUNCTION_TOKEN, CSS_FUNCTION);
    // The start of url( and expressions get the same color as function names.
    ourMap.put(CssElementTypes.CSS_URI_START, CSS_FUNCTION);
    ourMap.put(CssElementTypes.CSS_EXPRESSION, CSS_FUNCTION);
    ourMap.put(CssElementTypes.CSS_NUMBER, CSS_NUMBER);
    ourMap.put(CssElementTypes.CSS_UNICODE_RANGE, CSS_NUMBER);
    ourMap.put(CssElementTypes.CSS_COLOR, CSS_COLOR);
    ourMap.put(CssElementTypes.CSS_STRING_TOKEN, CSS_STRING);
    ourMap.put(CssElementTypes.CSS_URL, CSS_URL);
    ourMap.put(CssElementTypes.CSS_IMPORTANT, CSS_IMPORTANT);
    ourMap.put(CssElementTypes.CSS_LBRACE, CSS_BRACES);
    ourMap.put(CssElementTypes.CSS_RBRACE, CSS_BRACES);
    ourMap.put(CssElementTypes.CSS_LPAREN, CSS_PARENTHESES);
    ourMap.put(CssElementTypes.CSS_RPAREN, CSS_PARENTHESES);
    ourMap.put(CssElementTypes.CSS_LBRACKET, CSS_BRACKETS);
    ourMap.put(CssElementTypes.CSS_RBRACKET, CSS_BRACKETS);
    ourMap.put(CssElementTypes.CSS_SEMICOLON, CSS_SEMICOLON);
    ourMap.put(CssElementTypes.CSS_COMMA, CSS_COMMA);
    ourMap.put(CssElementTypes.CSS_PERIOD, CSS_DOT);
    ourMap.put(CssElementTypes.CSS_BAD_CHARACTER, CSS_BAD_CHARACTER);
  }

  @NotNull
  @Override
  public Lexer getHighlightingLexer() {
    // A new lexer is made on each call, because CssHighlighterLexer keeps mutable per-run state in
    // its fields.
    return new CssHighlighterLexer(CssElementDescriptorFactory2.getInstance().getValueIdentifiers());
  }

  @Override
  public TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType) {
    // A type missing from the map gives null here, which pack turns into an empty array, so that
    // token gets no color.
    return pack(ourMap.get(tokenType));
  }
}
