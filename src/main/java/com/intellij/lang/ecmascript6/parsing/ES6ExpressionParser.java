/*
 * Parses ES6 and later expression syntax by overriding hooks of the base JavaScript expression
 * parser. Every method works on the shared PsiBuilder: it reads the current token, consumes
 * tokens, and then completes, drops or rolls back markers. A node enters the tree only when the
 * construct was recognized, and the other cases fall through to the base parser. Some methods call
 * the function, statement and type sub-parsers of the owning JavaScript parser. Some also depend
 * on builder user data, such as DESTRUCTURING_VAR_TYPE and ALLOW_PIPE_TOPICS, which must be set by
 * the surrounding parse.
 */
package com.intellij.lang.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.parsing.ExpressionParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.types.JSFunctionPropertyElementType;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ExpressionParser<T extends JavaScriptParser<?,?,?,?>> extends ExpressionParser<T> {

  public ES6ExpressionParser(T parser) {
    super(parser);
  }

  /**
   * The lexer yields > as single tokens, so >=, >> and >>> are put together here. rawLookup does
   * not skip whitespace, so > = with a space does not match. It returns 6 for >= and 7 for shifts,
   * and -1 when neither applies. When parse is true, the tokens are consumed and collapsed into
   * one token. For example, > > > with no gaps becomes GTGTGT with priority 7.
   */
  protected static int getUncollapsedComparisonOperatorsPriority(boolean parse, @NotNull PsiBuilder builder) {
    IElementType t = builder.getTokenType();
    if (t == JSTokenTypes.GT && builder.rawLookup(1) == JSTokenTypes.EQ) {
      if (parse) {
        final PsiBuilder.Marker pos = builder.mark();
        builder.advanceLexer();
        builder.advanceLexer();
        pos.collapse(JSTokenTypes.GE);
      }
      return 6;
    }
    if (t == JSTokenTypes.GT && builder.rawLookup(1) == JSTokenTypes.GT) {
      if (parse) {
        final PsiBuilder.Marker pos = builder.mark();
        builder.advanceLexer();
        builder.advanceLexer();
        if (builder.getTokenType() == JSTokenTypes.GT) {
          builder.advanceLexer();
          pos.collapse(JSTokenTypes.GTGTGT);
        }
        else {
          pos.collapse(JSTokenTypes.GTGT);
        }
      }
      return 7;
    }

    return -1;
  }

  @Override
  protected int getCurrentBinarySignPriority(boolean allowIn, boolean advance) {
    int priority = getUncollapsedComparisonOperatorsPriority(advance, builder);
    // Only a positive priority counts as handled here; the base parser resolves the -1 case.
    return priority > 0 ? priority : super.getCurrentBinarySignPriority(allowIn, advance);
  }

  @Override
  protected boolean parsePropertyNoMarker(PsiBuilder.Marker property) {
    // Decorators followed by '}' have no property to attach to, so an error is reported and
    // an empty PROPERTY node closes them to keep parsing going.
    if (myJavaScriptParser.getFunctionParser().tryParseES7Decorators() && builder.getTokenType() == JSTokenTypes.RBRACE) {
      // decorators not followed by a property
      builder.error("Expected property name");
      property.done(ES6ElementTypes.PROPERTY);
      return true;
    }
    return super.parsePropertyNoMarker(property);
  }

  @Override
  protected JSFunctionPropertyElementType getFunctionPropertyElementType() {
    return ES6ElementTypes.FUNCTION_PROPERTY;
  }

  @Override
  protected boolean isPropertyStart(IElementType token) {
    // * begins a generator method and @ begins a decorator, so both may start an object literal
    // property.
    return super.isPropertyStart(token) || token == JSTokenTypes.MULT || JSTokenTypes.AT == token;
  }

  @Override
  protected void parseDestructuringProperty() {
    // A rest element such as ...rest inside an object pattern becomes a DESTRUCTURING_PROPERTY
    // node; other properties go to the base parser.
    if (tryParseDestructuringRestElement(JSStubElementTypes.DESTRUCTURING_PROPERTY)) return;
    super.parseDestructuringProperty();
  }

  private boolean tryParseDestructuringRestElement(final IElementType elemType) {
    if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
      final PsiBuilder.Marker property = builder.mark();
      parseDestructuringRestElementNoMarker(false);
      property.done(elemType);
      return true;
    }
    return false;
  }

  /**
   * The node type for the bound name comes from DESTRUCTURING_VAR_TYPE in the builder user data,
   * and the assertion fails if the caller did not set it. When parseType is true, a type
   * annotation may follow the identifier inside the same node. If no identifier follows ..., an
   * error is reported and no variable node is made.
   */
  protected void parseDestructuringRestElementNoMarker(boolean parseType) {
    assert builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT;
    builder.advanceLexer(); // eat ...

    if (isIdentifierToken(builder.getTokenType())) {
      final PsiBuilder.Marker var = builder.mark();
      builder.advanceLexer(); // eat identifier
      IElementType varType = builder.getUserData(DESTRUCTURING_VAR_TYPE);
      assert varType != null;
      if (parseType)
        myJavaScriptParser.getTypeParser().tryParseType();
      
      var.done(varType);
    }
    else {
      // recovery
      builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
    }
  }

  @Override
  protected void parseDestructuringArrayElement() {
    if (tryParseDestructuringRestElement(JSStubElementTypes.DESTRUCTURING_ARRAY_REST)) return;
    super.parseDestructuringArrayElement();
  }

  @Override
  protected boolean parseQualifiedTypeNameTail(final PsiBuilder.Marker expr) {
    // The qualified name marker is discarded, so no node is made for it here; only the type
    // argument list is parsed.
    expr.drop();
    return myJavaScriptParser.getTypeParser().tryParseTypeArgumentList(false);
  }

  @Override
  protected boolean parseArrayElement(boolean isFirstAfterLbracket, Ref<IElementType> elementType) {
    boolean cont = true;
    // A comprehension such as [for (x of xs) if (x) x * 2] reads any run of for and if headers,
    // then one result expression. cont is false so nothing more is parsed after that element.
    if (isFirstAfterLbracket && builder.getTokenType() == JSTokenTypes.FOR_KEYWORD) {
      elementType.set(JSElementTypes.ARRAY_COMPREHENSION);
      // short syntax (array comprehension) of iterator construction
      myJavaScriptParser.getStatementParser().parseForLoopHeader();

      while (true){
        if (builder.getTokenType() == JSTokenTypes.IF_KEYWORD) {
          myJavaScriptParser.getStatementParser().parseIfStatementHeader();
        }
        else if (builder.getTokenType() == JSTokenTypes.FOR_KEYWORD){
          myJavaScriptParser.getStatementParser().parseForLoopHeader();
        }
        else {
          break;
        }
      }

      cont = false;
    }

    // Every element, including a comprehension result, may be a spread; a failure reports an error
    // and stops the element list.
    if (!parseSpreadExpression()) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      cont = false;
    }
    return cont;
  }

  @Override
  protected void parseAdditionalReferenceSeparator(PsiBuilder.Marker expr) {
    // With private syntax enabled, a # after the qualifier is consumed and the marker becomes
    // DOT_SHARP. Otherwise the marker is dropped and no token is consumed.
    if (ES6StatementParser.allowPrivatePropertySyntax(builder) && builder.getTokenType() == JSTokenTypes.SHARP) {
      builder.advanceLexer();
      expr.done(JSElementTypes.DOT_SHARP);
    }
    else {
      expr.drop();
    }
  }

  @Override
  protected @Nullable IElementType getSafeAccessOperator() {
    return JSTokenTypes.ELVIS;
  }

  @Override
  protected boolean isReferenceQualifierSeparator(IElementType tokenType) {
    // ELVIS, the safe access operator, also separates a qualifier from the referenced name.
    return super.isReferenceQualifierSeparator(tokenType) || tokenType == getSafeAccessOperator();
  }

  @Override
  protected boolean parseArgument() {
    if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) return parseSpreadExpression();
    return super.parseArgument();
  }

  /**
   * Without a leading ..., this is a plain assignment expression that reports an error on failure.
   * With one, the operand is wrapped as SPREAD_EXPRESSION, and on failure the marker is dropped.
   */
  private boolean parseSpreadExpression() {
    if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
      PsiBuilder.Marker expr = builder.mark();
      builder.advanceLexer();
      if (!parseAssignmentExpression(true)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
        expr.drop();
        return false;
      }
      expr.done(JSElementTypes.SPREAD_EXPRESSION);
    } else if (!parseAssignmentExpression(true)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      return false;
    }
    return true;
  }

  @Override
  protected boolean parseUnaryExpression() {
    IElementType t = builder.getTokenType();
    if (t == JSTokenTypes.AWAIT_KEYWORD) {
      // 'await' may be either operator or an identifier
      if (!myJavaScriptParser.getFunctionParser().isAsyncContext() &&
          (hasSemanticLinefeedAfter(builder) || !myJavaScriptParser.isIdentifierName(builder.lookAhead(1)))) {
        return parsePostfixExpression();
      }

      PsiBuilder.Marker expr = builder.mark();
      builder.advanceLexer();  // await

      IElementType starToken = builder.getTokenType();
      // The older await* form is accepted by skipping the star, and both forms yield the same
      // PREFIX_EXPRESSION.
      if (starToken == JSTokenTypes.MULT) { // 'await*'
        builder.advanceLexer();
      }
      if (!parseUnaryExpression()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
      expr.done(JSElementTypes.PREFIX_EXPRESSION);
      return true;
    }
    else if (t == JSTokenTypes.THROW_KEYWORD) {
      PsiBuilder.Marker m = builder.mark();
      builder.advanceLexer();
      // If no operand follows throw, the marker rolls back so the throw token stays unconsumed for
      // the caller.
      if (!parseUnaryExpression()) {
        m.rollbackTo();
        return false;
      }
      m.done(JSElementTypes.THROW_EXPRESSION);
      return true;
    }

    PsiBuilder.Marker expr = builder.mark();
    boolean res = super.parseUnaryExpression();
    // For **, the right side is parsed by a recursive parseUnaryExpression. So a ** b ** c nests
    // as a ** (b ** c), and the marker opened before the left operand covers the whole
    // BINARY_EXPRESSION.
    if (builder.getTokenType() != JSTokenTypes.MULTMULT) {
      expr.drop();
      return res;
    }

    builder.advanceLexer();
    parseUnaryExpression();
    expr.done(JSElementTypes.BINARY_EXPRESSION);
    return true;
  }

  @Override
  public boolean parsePrimaryExpression() {
    if (builder.getTokenType() == JSTokenTypes.ASYNC_KEYWORD && builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD) {
      PsiBuilder.Marker asyncStart = builder.mark();
      // If parsing as a function expression fails, the rollback restores async so the base parser
      // can try it another way.
      if (myJavaScriptParser.getFunctionParser().parseFunctionExpression()) {
        asyncStart.drop();
        return true;
      }
      asyncStart.rollbackTo();
    }
    if (builder.getTokenType() == JSTokenTypes.DO_KEYWORD) {
      PsiBuilder.Marker doMarker = builder.mark();
      builder.advanceLexer();
      myJavaScriptParser.getStatementParser().parseBlock();
      doMarker.done(ES6ElementTypes.DO_EXPRESSION);
      return true;
    }
    // When pipe topics are allowed, a bare # may be a topic reference. It is then taken as a
    // private name only if the next token can be one.
    if (ES6StatementParser.allowPrivatePropertySyntax(builder) && builder.getTokenType() == JSTokenTypes.SHARP && (
      builder.getUserData(ALLOW_PIPE_TOPICS) != Boolean.TRUE 
      || canBePrivateName(builder.lookAhead(1)))) {
      // #foo (this.#foo)
      PsiBuilder.Marker start = builder.mark();
      PsiBuilder.Marker startThis = builder.mark();
      builder.advanceLexer(); // #
      // The inner node covers just the #, which stands for the implicit this. The outer node spans
      // # and the name.
      startThis.done(JSElementTypes.SHARP_THIS_SHORTHAND_EXPRESSION);
      
      IElementType tokenType = builder.getTokenType();
      if (canBePrivateName(tokenType)) {
        // Keyword names such as #if are remapped so the name is always an IDENTIFIER token.
        if (tokenType != JSTokenTypes.IDENTIFIER) {
          builder.remapCurrentToken(JSTokenTypes.IDENTIFIER);
        }
        builder.advanceLexer();
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      }
      start.done(JSElementTypes.SHARP_THIS_ACCESS_EXPRESSION);

      return true;
    }
    return super.parsePrimaryExpression();
  }

  private boolean canBePrivateName(IElementType tokenType) {
    return isIdentifierToken(tokenType) ||
           JSKeywordSets.PROPERTY_NAMES.contains(tokenType);
  }

  @Override
  protected boolean parseNewExpression() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.NEW_KEYWORD);

    // new.target: any identifier after the dot is consumed, but a name other than target is
    // flagged. The node is still completed as META_PROPERTY.
    if (builder.lookAhead(1) == JSTokenTypes.DOT) {
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      builder.advanceLexer(); // dot

      if (builder.getTokenType() == JSTokenTypes.IDENTIFIER) {
        if (!"target".equals(builder.getTokenText())) {
          builder.error(JSBundle.message("javascript.parser.message.expected.target"));
        }
        builder.advanceLexer();
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      }

      marker.done(ES6ElementTypes.META_PROPERTY);
      return false;
    }

    return super.parseNewExpression();
  }


  @Override
  public boolean parseAssignmentExpression(boolean allowIn) {
    // An arrow function is tried first when the expression starts with ( or an identifier;
    // otherwise, or if that attempt fails, ordinary assignment parsing runs.
    if ((builder.getTokenType() == JSTokenTypes.LPAR || isIdentifierToken(builder.getTokenType())) &&
      myJavaScriptParser.getFunctionParser().parseArrowFunction()) {
      return true;
    }
    else {
      return super.parseAssignmentExpression(allowIn);
    }
  }

  @Override
  protected boolean hasGeneratorsSupport() {
    return true;
  }
}
