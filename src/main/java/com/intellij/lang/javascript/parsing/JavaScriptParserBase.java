package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesAndCommentsBinder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

/**
 * Common base of the parts of a JavaScript parser (expressions, statements, functions, types):
 * the shared builder, the owning parser and the checks of the dialect being parsed.
 */
public class JavaScriptParserBase<T extends JavaScriptParser> {
  /**
   * The dialect being parsed, put on the builder by the parser before it starts.
   */
  public static final Key<JSLanguageDialect> JS_DIALECT_KEY = Key.create("javascript.dialect");
  /**
   * True when the text of embedded script is a type (type arguments of a tag) rather than a value.
   */
  public static final Key<Boolean> JS_TYPE_USAGE_KEY = Key.create("javascript.type.usage");
  /**
   * Makes a code fragment parse as a parameter or a type instead of as statements.
   */
  public static final Key<ForceContext> FORCE_CONTEXT_KEY = Key.create("javascript.force.context");

  /**
   * Nesting above this depth is parsed flat, so that deeply nested code does not overflow the stack
   * of the tree builder and its users.
   */
  public static final int MAX_TREE_DEPTH = 100;

  /**
   * Binds a documentation comment that stands right before a declaration into the declaration's
   * node; other comments and whitespace stay outside.
   */
  protected static final WhitespacesAndCommentsBinder INCLUDE_DOC_COMMENT_AT_LEFT = (tokens, atStreamEdge, getter) -> {
    // Scans backwards from the token nearest the declaration. Whitespace is passed over, a doc
    // comment is bound, and anything else stops the scan. For [comment, ws, doc, ws] it returns 2;
    // returning size() binds nothing.
    for (int i = tokens.size() - 1; i >= 0; i--) {
      IElementType type = tokens.get(i);
      if (type == JSTokenTypes.DOC_COMMENT) return i;
      if (type != JSTokenTypes.WHITE_SPACE) break;
    }
    return tokens.size();
  };

  public enum ForceContext {
    Parameter, Type, TypeAllowEmpty
  }

  protected final T myJavaScriptParser;
  protected final PsiBuilder builder;

  protected JavaScriptParserBase(T javaScriptParser) {
    // The builder is taken from the owning parser, so all parts advance the same token stream.
    myJavaScriptParser = javaScriptParser;
    builder = javaScriptParser.builder;
  }

  /**
   * Consumes the expected token, or reports the error of the message key and consumes nothing.
   */
  protected static boolean checkMatches(@NotNull PsiBuilder builder,
                                        @NotNull IElementType token,
                                        @NotNull @PropertyKey(resourceBundle = JSBundle.BUNDLE) String errorMessageKey) {
    if (builder.getTokenType() == token) {
      builder.advanceLexer();
      return true;
    }
    // No token is consumed on error, so the caller goes on from the same token.
    builder.error(JSBundle.message(errorMessageKey));
    return false;
  }

  /**
   * True when a line break (in whitespace or in a comment) separates the current token from the
   * one before it, which matters for automatic semicolon insertion. The end of input and a closing
   * brace count as one, since a semicolon is inserted before them too.
   */
  protected static boolean hasSemanticLinefeedBefore(@NotNull PsiBuilder builder) {
    // A semicolon may be left out before the end or a closing brace, so both count as line breaks.
    if (builder.eof() || builder.getTokenType() == JSTokenTypes.RBRACE) return true;
    // Walks back over the raw whitespace and comment tokens. A null type means the start of the
    // input, and the first other token ends the search without a break.
    for (int i = -1; ; i--) {
      IElementType type = builder.rawLookup(i);
      if (type == null) return false;
      if (!JSTokenTypes.COMMENTS_AND_WHITESPACES.contains(type)) return false;
      if (hasLineBreak(builder, i)) return true;
    }
  }

  /**
   * True when a line break separates the current token from the next one.
   */
  protected static boolean hasSemanticLinefeedAfter(@NotNull PsiBuilder builder) {
    for (int i = 1; ; i++) {
      IElementType type = builder.rawLookup(i);
      // Running out of tokens counts as a break, just as eof does in hasSemanticLinefeedBefore.
      if (type == null) return true;
      if (!JSTokenTypes.COMMENTS_AND_WHITESPACES.contains(type)) return false;
      if (hasLineBreak(builder, i)) return true;
    }
  }

  private static boolean hasLineBreak(@NotNull PsiBuilder builder, int rawIndex) {
    CharSequence text = builder.getOriginalText();
    // A raw token spans from its own start to the start of the next raw token.
    int start = builder.rawTokenTypeStart(rawIndex);
    int end = builder.rawTokenTypeStart(rawIndex + 1);
    // A negative start is read from 0, and nothing past the end of the text is read.
    for (int i = Math.max(start, 0); i < end && i < text.length(); i++) {
      char c = text.charAt(i);
      // Both \n and \r count, so CRLF and lone CR line ends are breaks too.
      if (c == '\n' || c == '\r') return true;
    }
    return false;
  }

  protected boolean isIdentifierToken(IElementType tokenType) {
    return myJavaScriptParser.isIdentifierToken(tokenType);
  }

  /**
   * The options of the dialect being parsed, or the given ones when the dialect is not known.
   */
  @NotNull
  protected DialectOptionHolder getOptionHolder(@NotNull DialectOptionHolder defaultHolder) {
    DialectOptionHolder holder = getOptionHolder();
    // Callers always get a holder, even when the parser has no dialect.
    return holder != null ? holder : defaultHolder;
  }

  @Nullable
  private DialectOptionHolder getOptionHolder() {
    JSLanguageDialect dialect = myJavaScriptParser.getDialect();
    return dialect != null ? dialect.getOptionHolder() : null;
  }

  /**
   * ActionScript (ECMAScript 4).
   */
  protected boolean isECMAL4() {
    DialectOptionHolder holder = getOptionHolder();
    // An unknown dialect is not ActionScript.
    return holder != null && holder.isECMA4;
  }

  public boolean isGwt() {
    DialectOptionHolder holder = getOptionHolder();
    return holder != null && holder.isGWT;
  }

  /**
   * A JavaScript dialect proper; code whose dialect is unknown counts as JavaScript.
   */
  protected boolean isJavaScript() {
    DialectOptionHolder holder = getOptionHolder();
    return holder == null || holder.isJavaScript();
  }

  /**
   * JavaScript or TypeScript, that is anything but ActionScript.
   */
  protected boolean isJSorTS() {
    DialectOptionHolder holder = getOptionHolder();
    // With no dialect known this is true, as for isJavaScript.
    return holder == null || holder.isJavaScript() || holder.isTypeScript;
  }
}
