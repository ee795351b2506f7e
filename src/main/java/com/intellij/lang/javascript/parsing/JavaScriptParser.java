/*
 * Drives parsing of a whole JavaScript file. It owns one expression, statement, function and type
 * parser plus an XML parser, all over the same PsiBuilder and reached through the getters so the
 * sub-parsers can call one another. parseJS wraps all input in one root node, either as ordinary
 * source elements or, when the builder carries a forced context, as a type or parameter fragment.
 * parseModifiers parses decorators and modifiers, rolling back and retrying when the optimistic
 * pass leaves an invalid state.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.ES6FunctionParser;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructure;
import com.intellij.psi.tree.IElementType;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptParser<E extends ExpressionParser,
                               S extends StatementParser,
                               F extends FunctionParser,
                               T extends JSPsiTypeParser> {
  @Nullable
  private final JSLanguageDialect myDialect;
  protected final PsiBuilder builder;

  protected E myExpressionParser;
  protected S myStatementParser;
  protected F myFunctionParser;
  protected T myTypeParser;
  protected JSXmlParser myXmlParser;

  public
  JavaScriptParser(final JSLanguageDialect dialect,
                   final PsiBuilder builder) {
    this.builder = builder;
    myDialect = dialect;
    // Default sub-parsers are created with unchecked casts to the type parameters; each gets this
    // object so it can reach the others.
    myExpressionParser = (E)new ExpressionParser(this);
    myStatementParser = (S)new StatementParser(this);
    myFunctionParser = (F)new FunctionParser(this);
    myTypeParser = (T)new JSPsiTypeParser(this);
    // A dialect without the E4X feature gets JSXmlParser.DUMMY; a null dialect keeps the
    // token-based XML parser.
    myXmlParser = dialect != null && !dialect.getOptionHolder().hasFeature(JSLanguageFeature.E4X)
                  ? JSXmlParser.DUMMY
                  : new JSXmlTokensParser(this.builder);
  }

  public void parseJS(final IElementType root) {
    final PsiBuilder.Marker rootMarker = builder.mark();

    // Stored on the builder under JS_DIALECT_KEY before any sub-parser runs.
    builder.putUserData(JavaScriptParserBase.JS_DIALECT_KEY, myDialect);

    final JavaScriptParserBase.ForceContext forceContext =
      (JavaScriptParserBase.ForceContext)builder.getUserData(JavaScriptParserBase.FORCE_CONTEXT_KEY);
    if (forceContext != null) {
      // In parameter context a leading spread token is consumed and the type parse is skipped.
      // Otherwise the fragment starts with a type, and any tokens left after it are parsed as
      // statements so that all input ends up under the root.
      if (forceContext == JavaScriptParserBase.ForceContext.Parameter && builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
        builder.advanceLexer();
      } else if (forceContext == JavaScriptParserBase.ForceContext.TypeAllowEmpty && builder.eof()) {
        rootMarker.done(root);
        return;
      } else {
        myTypeParser.parseType();
      }
      while(!builder.eof()) {
        getStatementParser().parseStatement();
      }
    }
    else { // parse program as usual
      // Each call has to consume input, or this end-of-input loop would not end.
      while (!builder.eof()) {
        getStatementParser().parseSourceElement();
      }
    }
    rootMarker.done(root);
  }

  public E getExpressionParser() {
    return myExpressionParser;
  }

  public S getStatementParser() {
    return myStatementParser;
  }

  public F getFunctionParser() {
    return myFunctionParser;
  }

  public T getTypeParser() {
    return this.myTypeParser;
  }

  public JSXmlParser getXmlParser() { return myXmlParser; }

  public boolean isIdentifierToken(final IElementType tokenType) {
    // Which identifier token set applies depends on the expression parser's GWT mode.
    if (myExpressionParser.isGwt()) {
      return JSKeywordSets.GWT_IDENTIFIER_TOKENS_SET.contains(tokenType);
    } else {
      return JSKeywordSets.JS_IDENTIFIER_TOKENS_SET.contains(tokenType);
    }
  }

  public boolean isIdentifierName(IElementType firstToken) {
    return JSKeywordSets.IDENTIFIER_NAMES.contains(firstToken);
  }

  @Nullable
  public JSLanguageDialect getDialect() {
    return myDialect;
  }

  public void buildTokenElement(@NotNull final IElementType type) {
    final PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    marker.done(type);
  }

  /**
   * Returns true only when decorators or modifiers consumed input. The async and generator flags
   * are cleared first because the modifiers parsed here set them. If the optimistic parse succeeds
   * but the predicate rejects what follows, everything is rewound, the flags and structure
   * contexts are reset, and decorators and modifiers are parsed again under the predicate.
   */
  public boolean parseModifiers(@NotNull JSModifiersStructure structure, boolean dropIfEmpty, @NotNull Predicate<PsiBuilder> isPossibleStateAfterModifiers) {
    int pos = builder.getCurrentOffset();
    PsiBuilder.Marker marker = builder.mark();
    getFunctionParser().tryParseES7Decorators();

    builder.putUserData(ES6FunctionParser.HAD_ASYNC_MODIFIER_KEY, false);
    myFunctionParser.setIsGenerator(false);

    if (structure.parseOptimistically(builder)) {
      if (!isPossibleStateAfterModifiers.test(builder)) {
        marker.rollbackTo();
        structure.resetContexts(builder);
        builder.putUserData(ES6FunctionParser.HAD_ASYNC_MODIFIER_KEY, false);
        myFunctionParser.setIsGenerator(false);
        marker = builder.mark();
        getFunctionParser().tryParseES7Decorators();
        structure.parse(builder, isPossibleStateAfterModifiers);
      }
    }

    boolean res = builder.getCurrentOffset() > pos;
    // With dropIfEmpty false an empty attribute list node is still built; with it true and no
    // input consumed, the marker is dropped and false is returned.
    if (!dropIfEmpty || res) {
      marker.done(myFunctionParser.getAttributeListElementType());
    }
    else {
      marker.drop();
    }

    return res;
  }
}
