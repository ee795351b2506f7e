package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells identifiers from keywords for JavaScript names. A name is run through the lexer of the
 * dialect: it is an identifier when it comes out as one token of the dialect's identifier set.
 * Contextual words such as "as", "of" or "get" are identifiers here.
 */
public class JSNamesValidation implements NamesValidator {
  private final DialectOptionHolder myDialect;

  public JSNamesValidation() {
    // Without a dialect, names are checked by the ECMAScript 6 rules.
    this(DialectOptionHolder.ECMA_6);
  }

  public JSNamesValidation(@NotNull DialectOptionHolder dialect) {
    myDialect = dialect;
  }

  @Override
  public boolean isKeyword(@NotNull String name, Project project) {
    // A keyword must lex as one whole token, so "if x" or " if" is no keyword.
    IElementType type = getSingleToken(name, myDialect);
    return type != null && getReservedWords(myDialect).contains(type);
  }

  @Override
  public boolean isIdentifier(@NotNull String name, Project project) {
    return isIdentifier(name, myDialect);
  }

  /**
   * Checks the name against the identifier rules of the context's dialect.
   */
  public static boolean isIdentifier(@NotNull String name, @Nullable PsiElement context) {
    // A null context, or one whose dialect is not detected, falls back to ECMAScript 6.
    DialectOptionHolder dialect = context != null ? DialectDetector.dialectOfElement(context) : null;
    return isIdentifier(name, dialect != null ? dialect : DialectOptionHolder.ECMA_6);
  }

  private static boolean isIdentifier(@NotNull String name, @NotNull DialectOptionHolder dialect) {
    IElementType type = getSingleToken(name, dialect);
    return type != null && getIdentifierTokens(dialect).contains(type);
  }

  /**
   * An IdentifierName in the sense of the language specification: a single identifier-like word,
   * reserved words included. Such a name can follow a dot in a property access.
   */
  public static boolean isIdentifierName(@Nullable String name) {
    if (name == null) return false;
    IElementType type = getSingleToken(name, DialectOptionHolder.ECMA_6);
    return type != null && JSKeywordSets.IDENTIFIER_NAMES.contains(type);
  }

  /**
   * A plain name without qualifier, brackets or special characters: letters, digits, '_' and '$',
   * not starting with a digit. Other names need escaping, e.g. as a quoted property name.
   */
  public static boolean isUnqualifiedType(@Nullable String name) {
    // Null and empty are never plain names.
    if (name == null || name.isEmpty()) return false;
    if (!isIdentifierStart(name.charAt(0))) return false;
    for (int i = 1; i < name.length(); i++) {
      if (!isIdentifierPart(name.charAt(i))) return false;
    }
    return true;
  }

  private static boolean isIdentifierStart(char c) {
    // Character.isLetter accepts any Unicode letter, so "é" passes as well as ASCII letters.
    return c == '$' || c == '_' || Character.isLetter(c);
  }

  private static boolean isIdentifierPart(char c) {
    return isIdentifierStart(c) || Character.isDigit(c);
  }

  @NotNull
  private static TokenSet getIdentifierTokens(@NotNull DialectOptionHolder dialect) {
    // The first flag that is set decides, so ActionScript wins over the TypeScript, GWT and ES6
    // flags.
    if (dialect.isECMA4) return JSKeywordSets.AS_IDENTIFIER_TOKENS_SET;
    if (dialect.isTypeScript) return JSKeywordSets.TS_IDENTIFIERS_TOKENS_SET;
    if (dialect.isGWT) return JSKeywordSets.GWT_IDENTIFIER_TOKENS_SET;
    if (dialect.isECMA6) return JSKeywordSets.ES6_IDENTIFIER_TOKENS_SET;
    return JSKeywordSets.JS_IDENTIFIER_TOKENS_SET;
  }

  @NotNull
  private static TokenSet getReservedWords(@NotNull DialectOptionHolder dialect) {
    // Syntactic words of ActionScript are taken out of its reserved words, so they do not count as
    // keywords.
    if (dialect.isECMA4) return TokenSet.andNot(JSKeywordSets.AS_RESERVED_WORDS, JSKeywordSets.AS_SYNTACTIC_WORDS);
    if (dialect.isECMA6 || dialect.isTypeScript) return JSKeywordSets.ES6_RESERVED_WORDS;
    return JSKeywordSets.JS_RESERVED_WORDS;
  }

  /**
   * The type of the only token the text consists of, or null when the text is empty, has more than
   * one token or has leading or trailing whitespace.
   */
  @Nullable
  private static IElementType getSingleToken(@NotNull String text, @NotNull DialectOptionHolder dialect) {
    // Empty text is never a single token, so the lexer is not started on it.
    if (text.isEmpty()) return null;
    Lexer lexer = new JSFlexAdapter(dialect);
    lexer.start(text);
    IElementType type = lexer.getTokenType();
    // The first token must span the whole text: a leading space gives a whitespace token, and a
    // trailing one or a second word makes the first token end early.
    if (type == null || type == JSTokenTypes.WHITE_SPACE || lexer.getTokenEnd() != text.length()) return null;
    lexer.advance();
    // Only the end of input may follow the token.
    return lexer.getTokenType() == null ? type : null;
  }
}
