/*
 * Builds a syntax tree for JavaScript-family expressions by recursive descent over a PsiBuilder,
 * opening markers before each construct and closing them with the element type found. Control runs
 * downward through parseExpressionOptional, parseAssignmentExpression, parseConditionalExpression,
 * parseBinaryExpression, parseUnaryExpression, parsePostfixExpression, parseLeftHandSideExpression
 * and parsePrimaryExpression. Object, array, template and destructuring parsers sit at the leaves
 * and recurse back into assignment expressions. State shared between calls lives in builder user
 * data (destructuring binding type, pipe topic flags) and in a per-instance object literal nesting
 * counter. Protected hooks with fixed defaults let dialect subclasses change generator support,
 * safe access, new-expression types and extra member-expression suffixes. Syntax errors are
 * reported through builder.error and parsing carries on instead of throwing.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.parsing.ES6StatementParser;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.types.JSFunctionPropertyElementType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.Stack;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the owning parser; through myJavaScriptParser it gives access to the function, statement,
 * type and XML subparsers used below.
 */
public class ExpressionParser<T extends JavaScriptParser> extends JavaScriptParserBase<T> {

  /**
   * Used mainly for assertTrue checks that the current token matches what a method expects on
   * entry.
   */
  protected static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.parsing.ExpressionParsing");

  /**
   * Holds the element type given to single-name bindings inside a destructuring pattern; it is set
   * and restored around a pattern by parseDestructuringElementNoMarker(varType, ...) and read when
   * an identifier binding is closed.
   */
  protected final static Key<IElementType> DESTRUCTURING_VAR_TYPE = Key.create("within.destructuring.expression");
  /**
   * Set to true just before the right side of a PIPE operator is parsed, which lets a '#' token
   * parse as a topic in parseLeftHandSideExpression; set back to false when a pipe node is closed
   * at the end of parseBinaryExpression.
   */
  protected final static Key<Boolean> ALLOW_PIPE_TOPICS = Key.create("allow.pipe.topics");
  /**
   * Reset to false before each pipe right side and set to true when parseLeftHandSideExpression
   * consumes a '#' topic.
   */
  protected final static Key<Boolean> HAS_PIPE_TOPICS = Key.create("has.pipe.topics");

  protected ExpressionParser(T parser) {
    super(parser);
  }

  /**
   * Dispatches on the current token to build one primary node; returns true when a node was built
   * and false when the token cannot start a primary expression or a template literal is
   * unterminated.
   */
  public boolean parsePrimaryExpression() {
    IElementType firstToken = builder.getTokenType();
    if (firstToken == JSTokenTypes.THIS_KEYWORD) {
      myJavaScriptParser.buildTokenElement(JSElementTypes.THIS_EXPRESSION);
    } else if (firstToken == JSTokenTypes.SUPER_KEYWORD) {
      myJavaScriptParser.buildTokenElement(JSElementTypes.SUPER_EXPRESSION);
    } else if (firstToken == JSTokenTypes.LET_KEYWORD && parseLetExpression()) {
      return true;
    } else if (builder.getTokenType() == JSTokenTypes.CLASS_KEYWORD && isJSorTS()) {
      // The modifier list marker is closed empty at once so a class expression gets an
      // attribute-list child just as a declared class does; parseClassNoMarker then closes
      // classMarker itself.
      PsiBuilder.Marker classMarker = builder.mark();
      PsiBuilder.Marker modifierList = builder.mark();

      modifierList.done(myJavaScriptParser.getFunctionParser().getAttributeListElementType());

      myJavaScriptParser.getStatementParser().parseClassNoMarker(classMarker, true, true);
    } else if (isIdentifierToken(firstToken) || firstToken == JSTokenTypes.ANY_IDENTIFIER) {
      PsiBuilder.Marker start = builder.mark();
      // If no E4X '::' follows, proceedWithNamespaceReference drops start and the token stays a
      // lone reference; otherwise start becomes the namespace reference and a wrapping
      // REFERENCE_EXPRESSION is opened before it with precede.
      myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
      if (proceedWithNamespaceReference(start, true)) start.precede().done(JSElementTypes.REFERENCE_EXPRESSION);
    } else if (firstToken == JSTokenTypes.NUMERIC_LITERAL ||
               firstToken == JSTokenTypes.STRING_LITERAL ||
               firstToken == JSTokenTypes.REGEXP_LITERAL ||
               firstToken == JSTokenTypes.NULL_KEYWORD ||
               firstToken == JSTokenTypes.UNDEFINED_KEYWORD ||
               firstToken == JSTokenTypes.FALSE_KEYWORD ||
               firstToken == JSTokenTypes.TRUE_KEYWORD) {
      // Validation must run before buildTokenElement advances past the literal, because
      // validateLiteral reads the current token text; the error is then attached after the
      // literal.
      String errorMessage = validateLiteral();
      myJavaScriptParser.buildTokenElement(JSStubElementTypes.LITERAL_EXPRESSION);
      if (errorMessage != null) builder.error(errorMessage);
    }
    else if (firstToken == JSTokenTypes.LPAR) parseParenthesizedExpression();
    else if (firstToken == JSTokenTypes.LBRACKET) parseArrayLiteralExpression(true, false);
    else if (firstToken == JSTokenTypes.LBRACE) parseObjectLiteralExpression(false);
    else if (firstToken == JSTokenTypes.FUNCTION_KEYWORD) {
      myJavaScriptParser.getFunctionParser().parseFunctionExpression();
    }
    else if (JSTokenTypes.ACCESS_MODIFIERS.contains(firstToken)) {
      // An access-modifier token starts a primary only when followed by '::', as in a qualified
      // name; the name after '::' is optional, and the reference node is closed either way.
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      if (JSTokenTypes.COLON_COLON == builder.getTokenType()) {
        builder.advanceLexer();
        if (isIdentifierToken(builder.getTokenType())) builder.advanceLexer();
        marker.done(JSElementTypes.REFERENCE_EXPRESSION);
      }
      else {
        marker.drop();
        return false;
      }
    }
    else if (myJavaScriptParser.getXmlParser().isXmlTagStart(firstToken)) {
      // XML tag starts are handed to the XML subparser with a fresh, empty tag stack.
      myJavaScriptParser.getXmlParser().parseTag(new Stack<>());
    }
    else if (firstToken == JSTokenTypes.AT) {
      // Decorators are gathered into the modifier list, and only a class may follow them;
      // otherwise the class marker is dropped and an error reported, while the decorators stay
      // parsed and the method still returns true.
      PsiBuilder.Marker attrReferenceStartMarker = builder.mark();
      final PsiBuilder.Marker modifierList = builder.mark();
      myJavaScriptParser.getFunctionParser().parseES7Decorators();
      modifierList.done(myJavaScriptParser.getFunctionParser().getAttributeListElementType());
      if (builder.getTokenType() == JSTokenTypes.CLASS_KEYWORD) {
        myJavaScriptParser.getStatementParser().parseClassNoMarker(attrReferenceStartMarker, true, true);
      }
      else {
        attrReferenceStartMarker.drop();
        builder.error(JSBundle.message("javascript.parser.message.expected.class"));
      }
    }
    else if (firstToken == JSTokenTypes.INT_KEYWORD || firstToken == JSTokenTypes.UINT_KEYWORD) {
      // int and uint keywords become one-token reference expressions.
      PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      marker.done(JSElementTypes.REFERENCE_EXPRESSION);
    }
    else if (firstToken == JSTokenTypes.BACKQUOTE) {
      // A template literal counts as a primary only if it is closed; an unterminated one still
      // builds its node but reports false.
      return parseStringTemplate();
    }
    else {
      return false;
    }

    return true;
  }

  /**
   * Parses yield with an optional operand; a line break straight after the keyword ends it, so for
   * "yield" then a newline then "foo", the YIELD_EXPRESSION holds only the keyword and foo begins
   * the next statement.
   */
  private void parseYieldExpression() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.YIELD_KEYWORD);

    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();

    if (!hasSemanticLinefeedBefore(builder)) {
      // The star of a delegating yield is consumed only when hasGeneratorsSupport is true;
      // otherwise it is left for parseAssignmentExpression.
      if (builder.getTokenType() == JSTokenTypes.MULT && hasGeneratorsSupport()) {
        builder.advanceLexer();
      }
      parseAssignmentExpression(true);
    }

    marker.done(JSElementTypes.YIELD_EXPRESSION);
  }

  protected boolean hasGeneratorsSupport() {
    // Hook whose default is false, so this class never consumes the '*' after yield.
    return false;
  }

  /**
   * Walks a backquoted template, consuming literal parts and ${ expr } substitutions until the
   * closing backquote. At end of input it reports the missing backquote, closes the node and
   * returns false. Any unexpected token is reported and skipped one at a time, so the loop always
   * makes progress.
   */
  protected boolean parseStringTemplate() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.BACKQUOTE);
    PsiBuilder.Marker stringTemplate = builder.mark();
    builder.advanceLexer();

    while (builder.getTokenType() != JSTokenTypes.BACKQUOTE) {
      if (builder.eof()) {
        builder.error(JSBundle.message("javascript.parser.message.missing.backquote"));
        stringTemplate.done(JSStubElementTypes.STRING_TEMPLATE_EXPRESSION);
        return false;
      }
      else if (builder.getTokenType() == JSTokenTypes.STRING_TEMPLATE_PART) {
        builder.advanceLexer();
      }
      else if (builder.getTokenType() == JSTokenTypes.DOLLAR) {
        // A '$' not followed by '{' is consumed alone and the loop goes on reading template parts.
        builder.advanceLexer();
        if (builder.getTokenType() == JSTokenTypes.LBRACE) {
          builder.advanceLexer();
          if (!parseAssignmentExpression(true)) {
            builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
          }
          checkMatches(builder, JSTokenTypes.RBRACE, "javascript.parser.message.expected.rbrace");
        }
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.missing.backquote"));
        builder.advanceLexer();
      }
    }

    checkMatches(builder, JSTokenTypes.BACKQUOTE, "javascript.parser.message.missing.backquote");
    stringTemplate.done(JSStubElementTypes.STRING_TEMPLATE_EXPRESSION);
    return true;
  }

  /**
   * Tries the let-block form "let (declarations) expression"; if the declarations do not parse,
   * rollbackTo restores the lexer to the let keyword so the caller can read it another way.
   */
  private boolean parseLetExpression() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.LET_KEYWORD);

    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();

    if (!myJavaScriptParser.getStatementParser().parseLetDeclarations()) {
      marker.rollbackTo();
      return false;
    }

    parseExpression();

    marker.done(JSElementTypes.LET_EXPRESSION);
    return true;
  }

  @Nullable
  protected String validateLiteral() {
    final IElementType ttype = builder.getTokenType();
    if (ttype == JSTokenTypes.STRING_LITERAL) {
      final String ttext = builder.getTokenText();
      assert ttext != null;
      return validateLiteralText(ttext);
    }
    return null;
  }

  /**
   * A string counts as unclosed when its last character is escaped, or it begins with a quote but
   * does not end with the same quote, or it is that quote alone. For example, "abc with no closing
   * quote fails the endsWith test, a lone " passes startsWith and endsWith but is caught by the
   * length check, and 'a\' fails because its final quote is escaped.
   */
  protected static String validateLiteralText(final String ttext) {
    return  lastSymbolEscaped(ttext) || ttext.startsWith("\"") && (!ttext.endsWith("\"") || ttext.length() == 1) || // unclosed string
            ttext.startsWith("'") && (!ttext.endsWith("'") || ttext.length() == 1)
      ? JSBundle.message("javascript.parser.message.unclosed.string.literal")
      : null;
  }

  /**
   * Scans left to right; a backslash consumes the next character, and escaped records whether the
   * character just read was consumed that way. For a\\" (quote, a, two backslashes, quote), the
   * second backslash is consumed by the first, so the closing quote is not escaped and the result
   * is false. A text ending in a single unpaired backslash returns true through escapes.
   */
  private static boolean lastSymbolEscaped(final String ttext) {
    boolean escapes = false;
    boolean escaped = true;
    for (int i = 0; i < ttext.length(); ++i) {
      final char c = ttext.charAt(i);

      if (escapes) {
        escapes = false;
        escaped = true;
        continue;
      }

      if (c == '\\') {
        escapes = true;
      }
      escaped = false;
    }

    return escapes || escaped;
  }

  /**
   * Parses one entry of an object pattern: an identifier not followed by ':' becomes a shorthand
   * binding, as in {a} or {a = 1}; otherwise it reads "name: target".
   */
  protected void parseDestructuringProperty() {
    IElementType nameToken = builder.getTokenType();
    PsiBuilder.Marker property = builder.mark();
    // Shorthand entries go through the private parseDestructuringElement, which reads
    // DESTRUCTURING_VAR_TYPE, so that key must already be set by an enclosing call.
    if (isIdentifierToken(nameToken) && builder.lookAhead(1) != JSTokenTypes.COLON) {
      parseDestructuringElement();
      property.done(JSStubElementTypes.DESTRUCTURING_SHORTHANDED_PROPERTY);
      return;
    }
    else if (!parsePropertyName()) {
      // parsePropertyName has already reported the error; skipping one token keeps the enclosing
      // object loop moving forward.
      builder.advanceLexer();
      property.done(JSStubElementTypes.DESTRUCTURING_PROPERTY);
      return;
    }

    checkMatches(builder, JSTokenTypes.COLON, "javascript.parser.message.expected.colon");

    IElementType valueFirstToken = builder.getTokenType();
    // The target after the colon must be a nested object or array pattern or an identifier;
    // anything else is reported and the property is closed without a target.
    if (valueFirstToken == JSTokenTypes.LBRACE || valueFirstToken == JSTokenTypes.LBRACKET || isIdentifierToken(valueFirstToken)) {
      parseDestructuringElement();
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.identifier.lbrace.or.lbracket"));
    }
    property.done(JSStubElementTypes.DESTRUCTURING_PROPERTY);
  }

  public void parseDestructuringElement(@NotNull final IElementType varType, final boolean parseType, boolean isOuterParameterElement) {
    // The element's final type comes from the no-marker variant, so the marker is opened here
    // before parsing and closed afterwards.
    PsiBuilder.Marker marker = builder.mark();
    IElementType elementType = parseDestructuringElementNoMarker(varType, parseType, isOuterParameterElement);
    marker.done(elementType);
  }

  public IElementType parseDestructuringElementNoMarker(@NotNull final IElementType varType, final boolean parseType, final boolean isOuterParameterElement) {
    // The previous binding type is saved and restored in finally, so an enclosing pattern keeps
    // its own type once a nested call returns, even on an exception.
    IElementType savedDestructuringVarType = builder.getUserData(DESTRUCTURING_VAR_TYPE);
    try {
      builder.putUserData(DESTRUCTURING_VAR_TYPE, varType);
      return parseDestructuringElementNoMarker(parseType, isOuterParameterElement);
    } finally{
      builder.putUserData(DESTRUCTURING_VAR_TYPE, savedDestructuringVarType);
    }
  }

  /**
   * Hook for array-pattern elements; here they are parsed the same way as object-pattern targets.
   */
  protected void parseDestructuringArrayElement() {
    parseDestructuringElement();
  }

  /**
   * Nested elements never allow a parameter optional mark or a type annotation and take their
   * binding type from DESTRUCTURING_VAR_TYPE.
   */
  private void parseDestructuringElement() {
    PsiBuilder.Marker marker = builder.mark();
    marker.done(parseDestructuringElementNoMarker(false, false));
  }

  /**
   * Parses the target (identifier, object pattern or array pattern), then for outer parameters an
   * optional mark, an optional type and an optional "= default". An identifier is typed with
   * DESTRUCTURING_VAR_TYPE, which must be non-null; a pattern becomes DESTRUCTURING_PARAMETER as
   * an outer parameter and DESTRUCTURING_ELEMENT otherwise. For example {a, b} = {} as an outer
   * parameter yields DESTRUCTURING_PARAMETER with a default value.
   */
  protected IElementType parseDestructuringElementNoMarker(boolean parseType, boolean isOuterParameterElement) {
    IElementType firstToken = builder.getTokenType();
    boolean isSingleNameBinding = false;

    if (isIdentifierToken(firstToken)) {
      isSingleNameBinding = true;
      builder.advanceLexer();
    }
    else if (JSTokenTypes.LBRACE == firstToken) {
      parseObjectLiteralExpression(true);
    }
    else if (JSTokenTypes.LBRACKET == firstToken) {
      parseArrayLiteralExpression(true, true);
    }
    else {
      // The unexpected token is consumed before the error so the parse always advances past it.
      builder.advanceLexer();
      builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
    }

    if (isOuterParameterElement) {
      myJavaScriptParser.getFunctionParser().parseParameterOptionalMark();
    }

    if (parseType) {
      myJavaScriptParser.getTypeParser().tryParseType();
    }

    // The default value is parsed after any type annotation, with 'in' allowed as an operator.
    if (builder.getTokenType() == JSTokenTypes.EQ) {
      builder.advanceLexer();
      parseAssignmentExpression(true);
    }

    IElementType elementType;
    if (isSingleNameBinding) {
      elementType = builder.getUserData(DESTRUCTURING_VAR_TYPE);
      assert elementType != null;
    }
    else {
      elementType = isOuterParameterElement ? JSStubElementTypes.DESTRUCTURING_PARAMETER : JSStubElementTypes.DESTRUCTURING_ELEMENT;
    }
    return elementType;
  }

  /**
   * Count of object literals currently being parsed by this instance; raised on entry, lowered on
   * normal exit and once per surplus closing brace swallowed in the property loop.
   */
  private int myNestedObjectLiterals = 0;

  /**
   * Past MAX_TREE_DEPTH the brace is consumed without creating a node and the counter stays
   * raised. The enclosing literal's loop then reads the inner content as its own properties, and
   * the check after each property swallows surplus closing braces, lowering the counter once per
   * brace. This caps tree depth for deeply nested input.
   */
  protected void parseObjectLiteralExpression(boolean isDestructuring) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.LBRACE);
    myNestedObjectLiterals++;
    if (myNestedObjectLiterals > MAX_TREE_DEPTH) {
      builder.advanceLexer();
      return;
    }
    PsiBuilder.Marker expr = builder.mark();
    builder.advanceLexer();

    IElementType elementType = builder.getTokenType();
    while (elementType != JSTokenTypes.RBRACE && elementType != null) {
      // In ECMAL4 a '(' in property position still goes through parseProperty instead of ending
      // the literal.
      if (elementType == JSTokenTypes.LPAR && isECMAL4()) parseProperty();
      else if (!isPropertyStart(elementType)) {
        // Any other token that cannot start a property ends the loop without being consumed and is
        // left for the closing-brace check.
        builder.error(JSBundle.message("javascript.parser.message.expected.identifier.string.literal.or.numeric.literal"));
        break;
      }
      else {
        if (isDestructuring) parseDestructuringProperty();
        else parseProperty();
      }
      while (myNestedObjectLiterals > MAX_TREE_DEPTH && builder.getTokenType() == JSTokenTypes.RBRACE) {
        myNestedObjectLiterals--;
        builder.advanceLexer();
      }
      // Parse end
      boolean wasCommaBefore = false;
      // After a property, '}' ends the literal. A missing comma is reported, but the loop
      // continues when the next token starts a property, so {a: 1 b: 2} yields two properties and
      // one error.
      elementType = builder.getTokenType();
      if (elementType == JSTokenTypes.RBRACE) break;

      if (elementType == JSTokenTypes.COMMA) {
        builder.advanceLexer();
        wasCommaBefore = true;
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.comma"));
      }

      elementType = builder.getTokenType();
      // A comma directly before '}' is a trailing comma, as in {a: 1,}, and the loop exits
      // normally.
      if (elementType == JSTokenTypes.RBRACE) {
        if (wasCommaBefore) {
          // comma was allowed
        }
        else {
          builder.error(JSBundle.message("javascript.parser.property.expected")); // force to continue loop
          continue;
        }
      }
      else if (isPropertyStart(elementType)) continue;

      // invalid case, do not eat next tokens
      break;
    }

    checkMatches(builder, JSTokenTypes.RBRACE, "javascript.parser.message.expected.rbrace");
    // The same loop builds both object literals and object patterns; only the closing node type
    // differs.
    expr.done(isDestructuring ? JSStubElementTypes.DESTRUCTURING_OBJECT : JSStubElementTypes.OBJECT_LITERAL_EXPRESSION);
    myNestedObjectLiterals--;
  }

  protected boolean isPropertyStart(IElementType elementType) {
    // DOT_DOT_DOT lets spread and rest entries start a property, in addition to names and computed
    // names.
    return isPropertyNameStart(elementType) ||
           elementType == JSTokenTypes.DOT ||
           elementType == JSTokenTypes.DOT_DOT_DOT;

  }

  public boolean isPropertyNameStart(IElementType elementType) {
    // '[' counts as a name start because of computed names such as {[key]: value}.
    return JSKeywordSets.PROPERTY_NAMES.contains(elementType) || elementType == JSTokenTypes.LBRACKET;
  }

  /**
   * Returns true after consuming a name, and false, with an error and nothing consumed, when the
   * token cannot be a name. A computed name is parsed with allowIn false, so an 'in' inside it is
   * not taken as a relational operator, and it is wrapped in COMPUTED_NAME.
   */
  public boolean parsePropertyName() {
    IElementType tokenType = builder.getTokenType();
    if (tokenType == JSTokenTypes.LBRACKET) {
      final PsiBuilder.Marker computedPropertyMarker = builder.mark();
      builder.advanceLexer();
      parseAssignmentExpression(false);
      checkMatches(builder, JSTokenTypes.RBRACKET, "javascript.parser.message.expected.rbracket");
      computedPropertyMarker.done(ES6ElementTypes.COMPUTED_NAME);
      return true;
    }
    else if(JSKeywordSets.PROPERTY_NAMES.contains(tokenType)) {
      advancePropertyName(tokenType);
      return true;
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.property.name"));
      return false;
    }
  }

  public void advancePropertyName(@Nullable IElementType tokenType) {
    // Tokens outside NON_IDENTIFIER_PROPERTY_NAMES go through advanceIdentifier, so a keyword used
    // as a name becomes an identifier leaf; the others are consumed unchanged.
    if (!JSKeywordSets.NON_IDENTIFIER_PROPERTY_NAMES.contains(tokenType)) {
      advanceIdentifier(tokenType);
    }
    else {
      builder.advanceLexer();
    }
  }

  private void advanceIdentifier(@Nullable IElementType currentTokenType) {
    if (currentTokenType != JSTokenTypes.IDENTIFIER) {
      //abuse parsing of keywords as identifiers
      builder.remapCurrentToken(JSTokenTypes.IDENTIFIER);
    }
    builder.advanceLexer();
  }

  protected final void parseProperty() {
    // The marker is dropped only if parsePropertyNoMarker returns false; the version in this class
    // returns true on every path.
    final PsiBuilder.Marker mark = builder.mark();
    if (!parsePropertyNoMarker(mark)) {
      mark.drop();
    }
  }

  /**
   * Tries, in order: a computed name (a method if '(' follows, otherwise a value), a method start,
   * shorthand {a} or {a, b}, {a = 1}, spread ...expr, then a plain name with a value, or an error
   * that skips one token. In {x, y: 2}, x is followed by a comma and becomes a shorthand
   * reference, while y falls through to the plain-name branch.
   */
  protected boolean parsePropertyNoMarker(final PsiBuilder.Marker property) {
    IElementType firstToken = builder.getTokenType();
    IElementType secondToken = builder.lookAhead(1);
    if (firstToken == JSTokenTypes.LBRACKET) {
      boolean lexerAdvanced = parsePropertyName();
      // parsePropertyName always consumes input when it starts at '[', and the assertion states
      // that.
      assert lexerAdvanced : "must be advanced after LBRACKET";

      if (builder.getTokenType() == JSTokenTypes.LPAR) { // parsed from computed, computed is first part of method token
        parseFunctionPropertyNoMarker(property, true);
      }
      else {
        parsePropertyInitializer(false);
        property.done(ES6ElementTypes.PROPERTY);
      }
      return true;
    }
    else if (isFunctionPropertyStart()) {
      parseFunctionPropertyNoMarker(property, false);
      return true;
    }
    else if (myJavaScriptParser.isIdentifierName(firstToken) && (secondToken == JSTokenTypes.COMMA || secondToken == JSTokenTypes.RBRACE)) {
      // Shorthand needs the name to be followed directly by ',' or '}'; the name is kept as a
      // reference to the variable it reads.
      final PsiBuilder.Marker ref = builder.mark();
      builder.advanceLexer();
      ref.done(JSElementTypes.REFERENCE_EXPRESSION);
      property.done(ES6ElementTypes.PROPERTY);
      return true;
    }
    else if (myJavaScriptParser.isIdentifierName(firstToken) && secondToken == JSTokenTypes.EQ) {
      final PsiBuilder.Marker ref = builder.mark();
      builder.advanceLexer();
      ref.done(JSElementTypes.REFERENCE_EXPRESSION);
      // This second advance consumes the '=' that the lookahead saw.
      builder.advanceLexer();
      parseAssignmentExpression(false);
      property.done(ES6ElementTypes.ASSIGNMENT_PROPERTY);
      return true;
    }
    else if (firstToken == JSTokenTypes.DOT_DOT_DOT) {
      builder.advanceLexer();
      parseAssignmentExpression(false);
      property.done(JSStubElementTypes.SPREAD_EXPRESSION);
      return true;
    }
    else if (JSKeywordSets.PROPERTY_NAMES.contains(firstToken)) {
      // Validation runs before advancing because it reads the current token's text.
      String errorMessage = validateLiteral();
      advancePropertyName(firstToken);
      if (errorMessage != null) builder.error(errorMessage);
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.property.name"));
      builder.advanceLexer();
    }
    // For identifier-like names the error mentions a colon or a comma, since a shorthand entry
    // could also have been meant.
    parsePropertyInitializer(JSKeywordSets.IDENTIFIER_NAMES.contains(firstToken));
    property.done(JSStubElementTypes.PROPERTY);
    // The left binder pulls a preceding doc comment into the property node.
    property.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    return true;
  }

  /**
   * @deprecated use {@link ExpressionParser#parsePropertyInitializer(boolean)}
   */
  @Deprecated
  protected void parsePropertyInitializer() {
    // Delegates with couldHaveComma false, so a missing colon is reported as only a missing colon.
    parsePropertyInitializer(false);
  }

  protected void parsePropertyInitializer(boolean couldHaveComma) {
    // When the colon is missing and a line break comes before the current token, no value is
    // parsed, so the next line is not read as this property's value; without the line break the
    // value is parsed anyway.
    if (!checkMatches(builder, JSTokenTypes.COLON, couldHaveComma
                                                   ? "javascript.parser.message.expected.colon.or.comma"
                                                   : "javascript.parser.message.expected.colon")) {
      if (hasSemanticLinefeedBefore(builder)) return;
    }
    if (!parseAssignmentExpression(true)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
    }
  }

  /**
   * A method starts with a property name followed by '(', or with a function attribute-list token
   * followed by another attribute token or a method name start.
   */
  protected boolean isFunctionPropertyStart() {
    IElementType firstToken = builder.getTokenType();
    IElementType secondToken = builder.lookAhead(1);
    return JSKeywordSets.PROPERTY_NAMES.contains(firstToken) && secondToken == JSTokenTypes.LPAR ||
           (ES6StatementParser.isFunctionAttributeListPart(firstToken) && ES6StatementParser.isAttributeListPartOrMethodNameStart(secondToken));
  }

  /**
   * skipName is true when a computed name has already been consumed. Otherwise it reads any
   * attribute list, an optional '*' for a generator and the name. The function parser's generator
   * flag is set for the parameter list and body, which lets parseAssignmentExpression recognise
   * yield there, and it is restored afterwards so the enclosing context is unchanged.
   */
  protected void parseFunctionPropertyNoMarker(PsiBuilder.Marker property, boolean skipName) {
    boolean lexerAdvanced = false;
    boolean parsedGenerator = false;

    if (!skipName) {
      if (ES6StatementParser.isFunctionAttributeListPart(builder.getTokenType()) &&
          ES6StatementParser.isAttributeListPartOrMethodNameStart(builder.lookAhead(1))) {
        myJavaScriptParser.getFunctionParser().parseFunctionExpressionAttributeList();
      }

      if (builder.getTokenType() == JSTokenTypes.MULT) {
        parsedGenerator = true;
        builder.advanceLexer();
      }
      lexerAdvanced = parsePropertyName();
    }

    boolean wasGenerator = myJavaScriptParser.getFunctionParser().isGeneratorContext();
    myJavaScriptParser.getFunctionParser().setIsGenerator(parsedGenerator);
    lexerAdvanced |= myJavaScriptParser.getFunctionParser().parseParameterListAndBody(property, getFunctionPropertyElementType());
    // If neither the name nor the parameter list consumed anything, one token is skipped so the
    // enclosing object loop cannot repeat on the same position.
    if (!lexerAdvanced) builder.advanceLexer();
    myJavaScriptParser.getFunctionParser().setIsGenerator(wasGenerator);
  }

  protected JSFunctionPropertyElementType getFunctionPropertyElementType() {
    // Hook that supplies the node type for methods in object literals.
    return JSElementTypes.FUNCTION_PROPERTY;
  }

  /**
   * Each hole becomes an EMPTY_EXPRESSION node, one per comma. For [, , a], two empty nodes come
   * before a. For [a,,b], once the comma after a is matched, the second comma produces one empty
   * node. With allowSkippingLeadingElements false, holes are reported as errors but still built.
   */
  private void parseArrayLiteralExpression(boolean allowSkippingLeadingElements, boolean isDestructuring) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.LBRACKET);
    final PsiBuilder.Marker marker = builder.mark();

    builder.advanceLexer();
    boolean commaExpected = false;
    boolean first = true;
    // A Ref is used so parseArrayElement can switch the node type to ARRAY_COMPREHENSION.
    final Ref<IElementType> elementTypeRef = Ref.create(isDestructuring ? JSStubElementTypes.DESTRUCTURING_ARRAY
                                                                        : JSElementTypes.ARRAY_LITERAL_EXPRESSION);

    while (builder.getTokenType() != JSTokenTypes.RBRACKET && !builder.eof()) {

      if (commaExpected) {
        checkMatches(builder, JSTokenTypes.COMMA, "javascript.parser.message.expected.comma");
      }
      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        if (!allowSkippingLeadingElements) {
          builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
        }
        while (builder.getTokenType() == JSTokenTypes.COMMA) {
          final PsiBuilder.Marker emptyMark = builder.mark();
          emptyMark.done(JSElementTypes.EMPTY_EXPRESSION);
          builder.advanceLexer();
        }
      }
      commaExpected = false;

      if (builder.getTokenType() != JSTokenTypes.RBRACKET) {
        if (isDestructuring) {
          parseDestructuringArrayElement();
        } else {
          if (!parseArrayElement(first, elementTypeRef)) {
            // A false result means an error or a finished comprehension; either way the loop stops
            // and the closing bracket is checked next.
            break;
          } else {
            first = false;
          }
        }
        commaExpected = true;
      }
    }

    checkMatches(builder, JSTokenTypes.RBRACKET, "javascript.parser.message.expected.rbracket");
    marker.done(elementTypeRef.get());
  }

  /**
   * Only the first element may start a comprehension, as in [x for (x of xs) if (x)]. The loop
   * header and optional if header go to the statement parser, and false is returned so the array
   * loop ends.
   */
  protected boolean parseArrayElement(boolean first, Ref<IElementType> elementTypeRef) {
    if (!parseAssignmentExpression(true)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      return false;
    }
    if (first && builder.getTokenType() == JSTokenTypes.FOR_KEYWORD) {
      elementTypeRef.set(JSElementTypes.ARRAY_COMPREHENSION);
      myJavaScriptParser.getStatementParser().parseForLoopHeader();

      if (builder.getTokenType() == JSTokenTypes.IF_KEYWORD) {
        myJavaScriptParser.getStatementParser().parseIfStatementHeader();
      }
      return false;
    }
    else {
      return true;
    }
  }

  public void parseParenthesizedExpression() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.LPAR);
    final PsiBuilder.Marker expr = builder.mark();

    builder.advanceLexer();

    // allowGenerator is true here, so (x for (...)) becomes a GENERATOR_EXPRESSION inside the
    // parentheses; empty "()" reports a missing expression but still builds the node.
    if (!parseExpressionOptional(true, true)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
    }

    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    expr.done(JSElementTypes.PARENTHESIZED_EXPRESSION);
  }

  /**
   * First parses a head, then repeatedly closes expr over each suffix and opens a new marker
   * before it with precede, so a.b(c)[d] nests as INDEXED(CALL(REF(a.b), args), d). With
   * onlyMemberExpression, call parentheses and postfix bind are left alone, so the callee of new
   * stops before its arguments. Returns false only when no head could be parsed.
   */
  public boolean parseLeftHandSideExpression(boolean onlyMemberExpression) {
    PsiBuilder.Marker expr = builder.mark();
    boolean isNew;
    final IElementType type = builder.getTokenType();
    // '#' is a topic only while ALLOW_PIPE_TOPICS is TRUE; it becomes an empty leaf and sets
    // HAS_PIPE_TOPICS.
    if (type == JSTokenTypes.SHARP && builder.getUserData(ALLOW_PIPE_TOPICS) == Boolean.TRUE) {
      builder.advanceLexer();
      expr.done(JSStubElementTypes.EMPTY_EXPRESSION);
      expr = expr.precede();
      isNew = false;
      builder.putUserData(HAS_PIPE_TOPICS, true);
    } else if (type == JSTokenTypes.NEW_KEYWORD) {
      // isNew stays true until a following argument list or the end of the suffix loop closes the
      // new expression, so in new A(b).c the arguments belong to the new node and .c wraps it.
      isNew = parseNewExpression();
    }
    else if (type == JSTokenTypes.COLON_COLON && shouldParseBindExpressions()) {
      // Prefix bind "::obj.method" parses a member expression without calls and wraps it in
      // BIND_EXPRESSION.
      builder.advanceLexer();
      parseLeftHandSideExpression(true);
      expr.done(ES6ElementTypes.BIND_EXPRESSION);
      expr = expr.precede();
      isNew = false;
    }
    else if (type == JSTokenTypes.IMPORT_KEYWORD && builder.lookAhead(1) == JSTokenTypes.LPAR) {
      // Dynamic import is recognised only when '(' follows the keyword directly.
      parseImportCall(expr);
      expr = expr.precede();
      isNew = false;
    }
    else if (type == JSTokenTypes.IMPORT_KEYWORD &&
             builder.lookAhead(1) == JSTokenTypes.DOT &&
             builder.lookAhead(2) == JSTokenTypes.IDENTIFIER) {
      builder.advanceLexer();
      builder.advanceLexer();

      // Any identifier after import-dot is accepted into META_PROPERTY, but names other than meta
      // are reported.
      if (!"meta".equals(builder.getTokenText())) {
        builder.error(JSBundle.message("javascript.parser.message.expected.meta"));
      }
      builder.advanceLexer();
      expr.done(ES6ElementTypes.META_PROPERTY);
      expr = expr.precede();
      isNew = false;
    }
    else {
      isNew = false;
      if (type == JSTokenTypes.AT && isGwt()) {
        parseGwtReferenceExpression();
        expr.done(JSElementTypes.REFERENCE_EXPRESSION);
        expr = expr.precede();
      }
      else {
        if (!parsePrimaryExpression()) {
          expr.drop();
          return false;
        }
      }
    }

    // Set when an E4X filter ".(" is seen, so the next parenthesised list gets
    // E4X_FILTER_QUERY_ARGUMENT_LIST instead of ARGUMENT_LIST; cleared once used.
    IElementType requestedArgumentListType = null;

    while (true) {
      IElementType tokenType = builder.getTokenType();
      boolean parsedSuccessfully = true;
      // With the default null hook, the safe-access branch below is never taken in this class.
      IElementType safeAccessOperator = getSafeAccessOperator();
      if (isReferenceQualifierSeparator(tokenType)) {
        IElementType separatorType = tokenType;
        final PsiBuilder.Marker dotMark = builder.mark();
        builder.advanceLexer();
        // Hook for the separator marker; the default drops it, leaving the separator as a plain
        // token.
        parseAdditionalReferenceSeparator(dotMark);

        boolean hasAt = false;
        // An '@' after a separator becomes a GWT reference in GWT dialects; otherwise it is
        // consumed as part of the member name.
        if (builder.getTokenType() == JSTokenTypes.AT) {
          hasAt = true;
          if (isGwt()) {
            parseGwtReferenceExpression();
            expr.done(JSElementTypes.REFERENCE_EXPRESSION);
            expr = expr.precede();
            continue;
          }
          else builder.advanceLexer();
        }

        tokenType = builder.getTokenType();
        // For E4X "x.@[expr]", the loop continues without closing, so the next pass builds an
        // indexed access over the bracket.
        if (tokenType == JSTokenTypes.LBRACKET &&
            hasAt &&
            getOptionHolder(DialectOptionHolder.JS_1_5).hasE4XStandard()) {
          continue;
        }

        if (tokenType == JSTokenTypes.LPAR && getOptionHolder(DialectOptionHolder.JS_1_5).hasE4XStandard()) {
          requestedArgumentListType = JSElementTypes.E4X_FILTER_QUERY_ARGUMENT_LIST;
          continue;
        }

        // A name may itself be namespace-qualified, "ns::name", in which case the nested namespace
        // reference sits inside this reference.
        if (tokenType == JSTokenTypes.ANY_IDENTIFIER || myJavaScriptParser.isIdentifierName(tokenType)) {
          PsiBuilder.Marker identifier = builder.mark();
          builder.advanceLexer();

          if (builder.getTokenType() == JSTokenTypes.COLON_COLON) {
            identifier.done(JSElementTypes.REFERENCE_EXPRESSION);
            proceedWithNamespaceReference(identifier.precede(), true);
          }
          else identifier.drop();
        } else if (separatorType != null && separatorType == safeAccessOperator && (tokenType == JSTokenTypes.LPAR || tokenType == JSTokenTypes.LBRACKET)) {
          continue;
        }
        else builder.error(JSBundle.message("javascript.parser.message.expected.name"));

        // The reference is closed even when the name is missing, so the tree shape stays the same
        // after an error.
        expr.done(JSElementTypes.REFERENCE_EXPRESSION);
        expr = expr.precede();
      }
      else if (tokenType == JSTokenTypes.LBRACKET) {
        builder.advanceLexer();
        parseExpression();
        checkMatches(builder, JSTokenTypes.RBRACKET, "javascript.parser.message.expected.rbracket");
        expr.done(JSElementTypes.INDEXED_PROPERTY_ACCESS_EXPRESSION);
        expr = expr.precede();
      }
      else if (!onlyMemberExpression && tokenType == JSTokenTypes.LPAR) {
        if (requestedArgumentListType == null) {
          parseArgumentList();
        } else {
          PsiBuilder.Marker marker = builder.mark();

          parseArgumentListNoMarker();

          marker.done(requestedArgumentListType);
          requestedArgumentListType = null;
        }

        // The first argument list after new completes the new expression; later ones produce
        // ordinary calls.
        expr.done(isNew ? getNewExpressionElementType() : JSStubElementTypes.CALL_EXPRESSION);
        expr = expr.precede();
        isNew = false;
      }
      else if (tokenType == JSTokenTypes.BACKQUOTE) {
        // A template directly after an expression is a tagged template, with the expression so far
        // as its tag.
        parseStringTemplate();
        expr.done(ES6ElementTypes.TAGGED_TEMPLATE_EXPRESSION);
        expr = expr.precede();
      }
      else if (tokenType == JSTokenTypes.COLON_COLON &&
               !onlyMemberExpression &&
               shouldParseBindExpressions()) {
        // A pending argument-less new is closed first so it becomes the bind's left operand.
        if (isNew) {
          expr.done(getNewExpressionElementType());
          expr = expr.precede();
          isNew = false;
        }

        builder.advanceLexer();
        if (!parseLeftHandSideExpression(true)) {
          builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
        }
        expr.done(ES6ElementTypes.BIND_EXPRESSION);
        expr = expr.precede();
      }
      else {
        Ref<PsiBuilder.Marker> ref = Ref.create(expr);
        // The dialect hook may consume a further suffix and hand back a replacement marker through
        // the Ref.
        parsedSuccessfully = parseDialectSpecificMemberExpressionPart(ref);

        if (parsedSuccessfully) expr = ref.get();
      }

      // When no suffix matches, a pending new with no arguments is closed as a new expression; in
      // ECMAL4, new X< reports a missing dot before the generic. Otherwise the open marker, which
      // covers nothing yet, is dropped.
      if (!parsedSuccessfully) {
        if (isNew) {
          if (tokenType == JSTokenTypes.LT && isECMAL4()) {
            builder.error(JSBundle.message("javascript.parser.message.expected.dot"));
          }
          expr.done(getNewExpressionElementType());
        }
        else {
          expr.drop();
        }
        break;
      }
    }

    return true;
  }

  /**
   * Expects the current tokens to be import and '(', which the caller checked. It consumes both,
   * one argument and an optional comma after it, then the closing parenthesis.
   */
  public void parseImportCall(PsiBuilder.Marker expr) {
    builder.advanceLexer();
    builder.advanceLexer();
    {
      parseAssignmentExpression(false);
      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        builder.advanceLexer();
      }
    }
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    expr.done(ES6ElementTypes.IMPORT_CALL);
  }

  protected void parseAdditionalReferenceSeparator(PsiBuilder.Marker mark) {
    // Default hook: the separator gets no node of its own.
    mark.drop();
  }

  /**
   * @return safe access operator token type, or null if unsupported
   */
  @Nullable
  protected IElementType getSafeAccessOperator() {
    return null;
  }

  protected boolean shouldParseBindExpressions() {
    // True when no dialect is stored, or when it is JavaScript and isAtLeast reports it below
    // JAVASCRIPT_1_6.
    final JSLanguageDialect dialect = builder.getUserData(JS_DIALECT_KEY);
    return dialect == null ||
           dialect.getOptionHolder().isJavaScript() && !dialect.isAtLeast(JavaScriptSupportLoader.JAVASCRIPT_1_6);
  }

  private boolean hasE4XNamespaceQualifiers() {
    // Requires the E4X feature and excludes dialects with BIND_EXPRESSIONS, since both readings
    // use the '::' token.
    final JSLanguageDialect dialect = builder.getUserData(JS_DIALECT_KEY);
    return dialect != null &&
           dialect.getOptionHolder().hasFeature(JSLanguageFeature.E4X) &&
           !dialect.getOptionHolder().hasFeature(JSLanguageFeature.BIND_EXPRESSIONS);
  }

  protected boolean isReferenceQualifierSeparator(IElementType tokenType) {
    // '.' is always a separator; '::' is one for GWT or E4X, and the '..' descendant operator only
    // for E4X.
    return tokenType == JSTokenTypes.DOT ||
           tokenType == JSTokenTypes.COLON_COLON && (isGwt() || hasE4XNamespaceQualifiers()) ||
           tokenType == JSTokenTypes.DOT_DOT && hasE4XNamespaceQualifiers();
  }

  private void parseGwtReferenceExpression() {
    final PsiBuilder.Marker gwtExpr = builder.mark();
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.AT);
    builder.advanceLexer();

    while (true) {
      if (isIdentifierToken(builder.getTokenType())) builder.advanceLexer();
      else builder.error(JSBundle.message("javascript.parser.message.expected.name"));

      if (builder.getTokenType() != JSTokenTypes.DOT) break;
      else builder.advanceLexer();
    }

    if (builder.getTokenType() == JSTokenTypes.COLON_COLON) {
      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.GWT_FIELD_OR_METHOD) {
        builder.advanceLexer();
      }
    }
    gwtExpr.done(JSElementTypes.GWT_REFERENCE_EXPRESSION);
  }

  protected IElementType getNewExpressionElementType() {
    return JSStubElementTypes.NEW_EXPRESSION;
  }

  protected boolean parseDialectSpecificMemberExpressionPart(Ref<PsiBuilder.Marker> markerRef) {
    return false;
  }

  /**
   * When '::' follows in an E4X dialect, the identifier marker is closed as a namespace reference
   * and a name or '*' is consumed. In expression context "ns::[expr]" is allowed, leaving the
   * bracket to the caller. Returns true when a namespace was read; otherwise the marker is dropped
   * and false is returned.
   */
  public boolean proceedWithNamespaceReference(PsiBuilder.Marker identifier, boolean expressionContext) {
    if (builder.getTokenType() == JSTokenTypes.COLON_COLON && hasE4XNamespaceQualifiers()) {
      builder.advanceLexer();
      identifier.done(JSElementTypes.E4X_NAMESPACE_REFERENCE);
      IElementType tokenType = builder.getTokenType();
      if (tokenType ==JSTokenTypes.ANY_IDENTIFIER || isIdentifierToken(tokenType)) {
        builder.advanceLexer();
      }
      else if (!(expressionContext && tokenType == JSTokenTypes.LBRACKET)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      }
      return true;
    }
    else {
      identifier.drop();
    }
    return false;
  }

  public boolean parseQualifiedTypeName() {
    return parseQualifiedTypeName(false);
  }

  /**
   * Builds nested REFERENCE_EXPRESSION nodes, one per dot. With allowStar, a.b.* nests as
   * REF(REF(REF(a).b).*) and the '*' ends the name. Returns false only when the first token is not
   * an identifier.
   */
  public boolean parseQualifiedTypeName(boolean allowStar) {
    if (!isIdentifierToken(builder.getTokenType())) return false;

    PsiBuilder.Marker expr = builder.mark();
    myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    return parseQualifiedTypeNameRest(allowStar, expr);
  }

  public boolean parseQualifiedTypeNameRest(boolean allowStar, PsiBuilder.Marker expr) {
    while (builder.getTokenType() == JSTokenTypes.DOT) {
      builder.advanceLexer();
      IElementType tokenType = builder.getTokenType();
      boolean stop = false;
      if (tokenType == JSTokenTypes.ANY_IDENTIFIER && allowStar) {
        builder.advanceLexer();
        stop = true;
      }
      else if (tokenType != JSTokenTypes.IDENTIFIER && myJavaScriptParser.isIdentifierName(tokenType)) {
        builder.advanceLexer();
      }
      else {
        checkMatches(builder, JSTokenTypes.IDENTIFIER, "javascript.parser.message.expected.name");
      }

      expr.done(JSElementTypes.REFERENCE_EXPRESSION);
      expr = expr.precede();

      if (stop) break;
    }

    return parseQualifiedTypeNameTail(expr);
  }

  protected boolean parseQualifiedTypeNameTail(PsiBuilder.Marker expr) {
    // In ECMAL4, a generic written without its dot, as in a.b<T>, is reported but still parsed,
    // and the name is wrapped once more; otherwise the unused preceding marker is dropped.
    if (isECMAL4() && builder.getTokenType() == JSTokenTypes.LT) {
      builder.error(JSBundle.message("javascript.parser.message.expected.dot"));
      parseECMA4GenericSignature();
      expr.done(JSElementTypes.REFERENCE_EXPRESSION);
    }
    else {
      expr.drop();
    }
    return true;
  }

  public void parseECMA4GenericSignature() {
    // Expects '<' or a generic signature start, then exactly one type and a closing '>'.
    assert builder.getTokenType() == JSTokenTypes.LT || builder.getTokenType() == JSTokenTypes.GENERIC_SIGNATURE_START;

    PsiBuilder.Marker genericTypeSignature = builder.mark();
    builder.advanceLexer();
    myJavaScriptParser.getTypeParser().parseType();
    checkMatches(builder, JSTokenTypes.GT, "javascript.parser.message.expected.gt");

    genericTypeSignature.done(JSElementTypes.GENERIC_SIGNATURE);
  }

  /**
   * Returns whether the caller still has to close a NEW_EXPRESSION. "new function ..." closes its
   * own node and returns false. ECMAL4 "new <T>[...]" builds an array literal without holes; other
   * forms parse the callee without call parentheses, then any "[]" array suffixes.
   */
  protected boolean parseNewExpression() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.NEW_KEYWORD);

    if (builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD) {
      final PsiBuilder.Marker marker = builder.mark();
      builder.advanceLexer();
      myJavaScriptParser.getFunctionParser().parseFunctionExpression();
      marker.done(getNewExpressionElementType());
      return false;
    }

    builder.advanceLexer();
    IElementType tokenType = builder.getTokenType();
    if (tokenType == JSTokenTypes.LT && isECMAL4()) {
      parseECMA4GenericSignature();

      if (builder.getTokenType() == JSTokenTypes.LBRACKET) {
        parseArrayLiteralExpression(false, false);
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.lbracket"));
      }
      return true;
    }
    else {
      if (!parseLeftHandSideExpression(true)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }

      while (builder.getTokenType() == JSTokenTypes.LBRACKET) { // Array suffix
        builder.advanceLexer();

        if (builder.getTokenType() == JSTokenTypes.RBRACKET) {
          builder.advanceLexer();
        }
        else {
          // A '[' with content after the callee is not an array suffix; it is reported and the
          // loop stops.
          builder.error(JSBundle.message("javascript.parser.message.expected.rbracket"));
          break;
        }
      }
    }

    return true;
  }

  public void parseArgumentList() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.LPAR);
    // Wraps the parenthesised list in an ARGUMENT_LIST node; the list itself is parsed without a
    // marker so other callers can choose the node type.
    final PsiBuilder.Marker arglist = builder.mark();

    parseArgumentListNoMarker();
    arglist.done(JSElementTypes.ARGUMENT_LIST);
  }

  /**
   * Expects '(' on entry and consumes it. Arguments after the first need a comma, and a missing
   * comma stops the loop with an error. For f(a, b,) the trailing comma ends the loop only when
   * the function parser allows it; otherwise the empty slot is reported as a missing expression
   * and the ')' then ends the loop.
   */
  protected void parseArgumentListNoMarker() {
    builder.advanceLexer();

    boolean first = true;
    while (builder.getTokenType() != JSTokenTypes.RPAR) {
      if (first) {
        first = false;
      }
      else {
        if (builder.getTokenType() != JSTokenTypes.COMMA) {
          builder.error(JSBundle.message("javascript.parser.message.expected.comma.or.rparen"));
          break;
        }
        else {
          builder.advanceLexer();

          if (builder.getTokenType() == JSTokenTypes.RPAR && myJavaScriptParser.getFunctionParser().allowLastCommaInParameterAndArgumentList()) {
            // Don't continue parsing next argument
            break;
          }
        }
      }
      if (!parseArgument()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
    }
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
  }

  protected boolean parseArgument() {
    // Arguments may be generator expressions, as in f(x for (x of y)).
    return parseGeneratorExpression();
  }

  public void parseExpression() {
    // Like parseExpressionOptional, but a missing expression is reported.
    if (!parseExpressionOptional()) builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
  }

  /**
   * An assignment expression followed by a for header, and an optional if header, becomes a
   * GENERATOR_EXPRESSION; otherwise the marker is dropped and the plain expression stays in place.
   */
  public boolean parseGeneratorExpression() {
    PsiBuilder.Marker expr = builder.mark();

    if (!parseAssignmentExpression(true)) {
      expr.drop();
      return false;
    }

    if (builder.getTokenType() == JSTokenTypes.FOR_KEYWORD) {
      myJavaScriptParser.getStatementParser().parseForLoopHeader();

      if (builder.getTokenType() == JSTokenTypes.IF_KEYWORD) {
        myJavaScriptParser.getStatementParser().parseIfStatementHeader();
      }

      expr.done(JSElementTypes.GENERATOR_EXPRESSION);
    }
    else {
      expr.drop();
    }

    return true;
  }

  /**
   * yield starts a yield expression inside a generator, or when the next token can only be an
   * operand; outside a generator, yield + 1 keeps yield as an ordinary name. A leading assignment
   * operator such as "= 5" is reported and recovered as an assignment with no left side.
   */
  public boolean parseAssignmentExpression(boolean allowIn) {
    if (builder.getTokenType() == JSTokenTypes.YIELD_KEYWORD &&
        (myJavaScriptParser.getFunctionParser().isGeneratorContext() || isDefinitelyYieldExpression(builder.lookAhead(1)))) {
      parseYieldExpression();
      return true;
    }

    PsiBuilder.Marker expr = builder.mark();
    if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(builder.getTokenType())) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      builder.advanceLexer();

      if (!parseAssignmentExpression(allowIn)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
      expr.done(JSStubElementTypes.ASSIGNMENT_EXPRESSION);
      return true;
    }

    // The left operand gets its own marker, closed as DEFINITION_EXPRESSION only when an
    // assignment operator follows. Recursing on the right side makes assignment right-associative:
    // a = b = c gives ASSIGN(DEF(a), ASSIGN(DEF(b), c)).
    final PsiBuilder.Marker definitionExpr = builder.mark();

    if (!parseConditionalExpression(allowIn)) {
      definitionExpr.drop();
      expr.drop();
      return false;
    }

    if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(builder.getTokenType())) {
      definitionExpr.done(JSStubElementTypes.DEFINITION_EXPRESSION);
      builder.advanceLexer();

      if (!parseAssignmentExpression(allowIn)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
      expr.done(JSStubElementTypes.ASSIGNMENT_EXPRESSION);
    }
    else {
      definitionExpr.drop();
      expr.drop();
    }

    return true;
  }

  /**
   * True for tokens that can only begin an operand (identifier names, literals, '{', '['), so a
   * yield before them must be a yield expression.
   */
  private static boolean isDefinitelyYieldExpression(final IElementType tokenType) {
    return JSKeywordSets.IDENTIFIER_NAMES.contains(tokenType) ||
           JSTokenTypes.LITERALS.contains(tokenType) ||
           tokenType == JSTokenTypes.LBRACE ||
           tokenType == JSTokenTypes.LBRACKET;

  }

  /**
   * Parses cond ? a : b, with both branches read by parseAssignmentExpression, so a ? b : c ? d :
   * e nests in the else branch. A missing condition before '?' is reported but the rest is still
   * parsed; without '?' the marker is dropped.
   */
  protected boolean parseConditionalExpression(boolean allowIn) {
    final PsiBuilder.Marker expr = builder.mark();

    if (!parseBinaryExpression(allowIn)) {
      if (builder.getTokenType() != JSTokenTypes.QUEST) {
        expr.drop();
        return false;
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
    }

    IElementType tokenType = builder.getTokenType();
    if (tokenType == JSTokenTypes.QUEST) {
      builder.advanceLexer();
      if (!parseAssignmentExpression(allowIn)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }

      checkMatches(builder, JSTokenTypes.COLON, "javascript.parser.message.expected.colon");

      if (!parseAssignmentExpression(allowIn)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }

      expr.done(JSElementTypes.CONDITIONAL_EXPRESSION);
    }
    else {
      expr.drop();
    }

    return true;
  }

  /**
   * Stack entry for parseBinaryExpression: an open marker at the start of a left operand, the
   * priority of the operator that follows it and the node type to close it with.
   */
  private static class MarkerData {
    private final int myPriority;
    private final PsiBuilder.Marker myMarker;
    private final IElementType myElementType;

    public int getPriority() {
      return myPriority;
    }
    public PsiBuilder.Marker getMarker() { return myMarker; }
    public IElementType getElementType() { return myElementType; }

    MarkerData(int priority, PsiBuilder.Marker marker, IElementType elementType) {
      myPriority = priority;
      myMarker = marker;
      myElementType = elementType;
    }
  }

  /**
   * Result of parsing one right-hand side: FAIL is reported as a missing expression, STOP makes
   * the next operator close pending markers regardless of priority, and FAIL_AND_STOP does both.
   */
  public enum BinaryParsingState {
    FAIL, OK, STOP, FAIL_AND_STOP
  }

  /**
   * Operator precedence with an explicit stack instead of recursion. For a + b * c - d (priorities
   * 8, 9, 8), '+' pushes (8, before a) and '*' pushes (9, before b). At '-', the priority-9 entry
   * is closed over b * c, then the equal-priority entry closes a + b*c, and its preceding marker
   * is pushed for '-'. The final unwinding closes the whole sum, giving left associativity. After
   * MAX_TREE_DEPTH operators, no markers are pushed or opened, and later operands stay flat inside
   * the open nodes.
   */
  protected boolean parseBinaryExpression(boolean allowIn) {
    PsiBuilder.Marker currentMarker = builder.mark();

    if (!parseUnaryExpression()) {
      currentMarker.drop();
      return false;
    }

    if (getCurrentBinarySignPriority(allowIn, false) < 0) {
      currentMarker.drop();
      return true;
    }

    int depth = 0;
    Deque<MarkerData> markers = new ArrayDeque<>();
    int priority;
    boolean tempStop = false;
    while ((priority = getCurrentBinarySignPriority(allowIn, false)) >= 0) {
      final IElementType type = builder.getTokenType();
      IElementType elementType = getBinaryExpressionElementType(type);
      boolean depthExceeded = depth >= MAX_TREE_DEPTH;

      if (!depthExceeded && !markers.isEmpty() && (markers.peek().getPriority() >= priority || tempStop)) {
        currentMarker.drop();
        PsiBuilder.Marker lastPoppedMarker = null;

        // Entries that bind tighter than the new operator are complete, so they are closed
        // innermost first.
        while (!markers.isEmpty() && markers.peek().getPriority() > priority) {
          MarkerData markerData = markers.pop();
          lastPoppedMarker = markerData.getMarker();
          lastPoppedMarker.done(markerData.getElementType());
        }
        final int lastPriority = markers.isEmpty() ? -1 : markers.peek().getPriority();
        // An equal priority, or a forced stop with entries left, closes one more entry, which
        // becomes the left operand of the new operator.
        if (lastPriority == priority || tempStop && !markers.isEmpty()) {
          final MarkerData markerData = markers.pop();
          PsiBuilder.Marker lastMarker = markerData.getMarker();

          lastMarker.done(markerData.getElementType());
          lastMarker = lastMarker.precede();
          markers.push(new MarkerData(priority, lastMarker, elementType));
        }
        else {
          // Otherwise the new operator binds tighter than what remains, so it takes the last
          // closed entry as its left operand.
          assert lastPriority < priority || tempStop;
          assert lastPoppedMarker != null;
          lastPoppedMarker = lastPoppedMarker.precede();
          markers.push(new MarkerData(priority, lastPoppedMarker, elementType));
        }
      }
      else if (!depthExceeded) {
        markers.push(new MarkerData(priority, currentMarker, elementType));
      }

      tempStop = false;
      // Called again with advance true to consume the operator whose priority was read at the top
      // of the loop.
      getCurrentBinarySignPriority(allowIn, true);
      if (!depthExceeded) currentMarker = builder.mark();

      // Before a pipe's right side, topics are allowed and the topic-seen flag is reset.
      if (type == JSTokenTypes.PIPE) {
        builder.putUserData(ALLOW_PIPE_TOPICS, true);
        builder.putUserData(HAS_PIPE_TOPICS, false);
      }

      final BinaryParsingState parsingState = parseBinaryRightHandSide(type);
      if (parsingState == BinaryParsingState.FAIL || parsingState == BinaryParsingState.FAIL_AND_STOP) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
      if (parsingState == BinaryParsingState.STOP || parsingState == BinaryParsingState.FAIL_AND_STOP) {
        tempStop = true;
      }
      depth++;
    }

    currentMarker.drop();

    while (!markers.isEmpty()) {
      final MarkerData markerData = markers.pop();
      IElementType elementType = markerData.getElementType();
      markerData.getMarker().done(elementType);
      // Closing a pipe node ends the scope in which '#' is read as a topic.
      if (elementType == JSElementTypes.PIPE_EXPRESSION) {
        builder.putUserData(ALLOW_PIPE_TOPICS, false);
      }
    }

    return true;
  }

  protected IElementType getBinaryExpressionElementType(IElementType signType) {
    // Maps the PIPE operator to PIPE_EXPRESSION and all other operators to BINARY_EXPRESSION.
    if (signType == JSTokenTypes.PIPE) {
      return JSElementTypes.PIPE_EXPRESSION;
    } else {
      return JSElementTypes.BINARY_EXPRESSION;
    }
  }

  protected BinaryParsingState parseBinaryRightHandSide(IElementType type) {
    // Default right side: one unary expression, or FAIL if none can be parsed.
    return parseUnaryExpression() ? BinaryParsingState.OK : BinaryParsingState.FAIL;
  }

  /**
   * Maps the current token to a precedence, where a higher number binds tighter and -1 means not a
   * binary operator; advance consumes the operator only when it matched. In a || b && c, '||' is 0
   * and '&&' is 1, so && groups first. '??' shares priority 0 with '||'. 'in' gives -1 when
   * allowIn is false, so it ends the expression instead of joining it.
   */
  protected int getCurrentBinarySignPriority(boolean allowIn, boolean advance) {
    int result = -1;

    final IElementType tokenType = builder.getTokenType();

    if (tokenType == JSTokenTypes.OROR || tokenType == JSTokenTypes.QUEST_QUEST) {
      result = 0;
    }
    else if (tokenType == JSTokenTypes.ANDAND) {
      result = 1;
    }
    else if (tokenType == JSTokenTypes.OR || tokenType == JSTokenTypes.PIPE) {
      result = 2;
    }
    else if (tokenType == JSTokenTypes.XOR) {
      result = 3;
    }
    else if (tokenType == JSTokenTypes.AND) {
      result = 4;
    }
    else if (JSTokenTypes.EQUALITY_OPERATIONS.contains(tokenType)) {
      result = 5;
    }
    else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(tokenType) &&
             (allowIn || !(builder.getTokenType() == JSTokenTypes.IN_KEYWORD))) {
      result = 6;
    }
    else if (JSTokenTypes.SHIFT_OPERATIONS.contains(tokenType)) {
      result = 7;
    }
    else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(tokenType)) {
      result = 8;
    }
    else if (JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(tokenType)) {
      result = 9;
    } else if (tokenType == JSTokenTypes.IS_KEYWORD || tokenType == JSTokenTypes.AS_KEYWORD) {
      result = 10;
    }

    if (advance && result >= 0) builder.advanceLexer();

    return result;
  }

  /**
   * Prefix operators recurse, so - -a gives PREFIX(PREFIX(a)). A missing operand is reported but
   * the node is still built and true returned.
   */
  protected boolean parseUnaryExpression() {
    IElementType tokenType = builder.getTokenType();

    if (JSTokenTypes.UNARY_OPERATIONS.contains(tokenType)) {
      PsiBuilder.Marker expr = builder.mark();
      builder.advanceLexer();

      if (!parseUnaryExpression()) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }

      expr.done(JSElementTypes.PREFIX_EXPRESSION);

      return true;
    }

    return parsePostfixExpression();
  }

  protected boolean parsePostfixExpression() {
    PsiBuilder.Marker expr = builder.mark();

    if (!parseLeftHandSideExpression(false)) {
      expr.drop();
      return false;
    }
    IElementType tokenType = builder.getTokenType();

    // Postfix ++ or -- is taken only without a line break before it, so in a, newline, ++b the
    // operator stays with b.
    if ((tokenType == JSTokenTypes.PLUSPLUS || tokenType == JSTokenTypes.MINUSMINUS) && !hasSemanticLinefeedBefore(builder)) {
      builder.advanceLexer();
      expr.done(JSElementTypes.POSTFIX_EXPRESSION);
    }
    else {
      expr.drop();
    }

    return true;
  }

  public boolean parseExpressionOptional() {
    return parseExpressionOptional(true, false);
  }

  /**
   * Reads one assignment expression, then either a definition before 'in', a generator tail, or a
   * comma chain. a, b, c nests to the left as COMMA(COMMA(a, b), c). After MAX_TREE_DEPTH commas,
   * further operands are parsed but no longer wrapped.
   */
  public boolean parseExpressionOptional(boolean allowIn, boolean allowGenerator) {
    PsiBuilder.Marker expr = builder.mark();
    if (!parseAssignmentExpression(allowIn)) {
      expr.drop();
      return false;
    }

    // Reached when the assignment expression stopped before an 'in' token, for example with
    // allowIn false; the expression is wrapped as a definition and no comma list is read.
    if (builder.getTokenType() == JSTokenTypes.IN_KEYWORD) {
      expr.done(JSStubElementTypes.DEFINITION_EXPRESSION);
      return true;
    }

    // Only the first operand may start a generator expression, and no comma list follows it.
    if (allowGenerator && builder.getTokenType() == JSTokenTypes.FOR_KEYWORD) {
      myJavaScriptParser.getStatementParser().parseForLoopHeader();

      // Additional expression
      if (builder.getTokenType() == JSTokenTypes.IF_KEYWORD) {
        myJavaScriptParser.getStatementParser().parseIfStatementHeader();
      }

      expr.done(JSElementTypes.GENERATOR_EXPRESSION);
      return true; // do not try to parse comma expression
    }

    int nestingLevel = 0;
    while (builder.getTokenType() == JSTokenTypes.COMMA) {
      builder.advanceLexer();

      if (!parseAssignmentExpression(allowIn)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
      }
      if (nestingLevel < MAX_TREE_DEPTH) {
        expr.done(JSElementTypes.COMMA_EXPRESSION);
        expr = expr.precede();
      }
      nestingLevel++;
    }
    expr.drop();
    return true;
  }

  public void parseSimpleExpression() {
    // Parses one unary or postfix expression, without binary, conditional or assignment operators.
    if (!parseUnaryExpression()) builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
  }

  /**
   * Builds the root of an embedded expression. Outside a type context the text must be wrapped in
   * braces. In ECMA6 or TSX dialects a type context parses a type and otherwise a single argument,
   * with no comma list; other dialects parse a full expression.
   */
  public void parseScriptExpression(boolean isTypeContext) {
    PsiBuilder.Marker root = builder.mark();

    if (!isTypeContext) checkMatches(builder, JSTokenTypes.LBRACE, "javascript.parser.message.expected.lbrace");

    JSLanguageDialect dialect = builder.getUserData(JS_DIALECT_KEY);
    if (dialect != null && (dialect.getOptionHolder().isECMA6 || dialect.getOptionHolder().isTSX)) {
      if (isTypeContext) parseTypeInEmbeddedTypeContext();
      else parseArgument();
    } else {
      parseExpression();
    }

    if (!isTypeContext) checkMatches(builder, JSTokenTypes.RBRACE, "javascript.parser.message.expected.rbrace");

    while (!builder.eof()) builder.advanceLexer();
    // Closing after the drain loop above makes the root cover every remaining token, including
    // unparsed trailing ones.
    root.done(JSElementTypes.EMBEDDED_EXPRESSION);
  }

  public boolean parseTypeInEmbeddedTypeContext() {
    // Delegates the embedded type to the type parser and returns its result.
    return myJavaScriptParser.getTypeParser().parseType();
  }
}
