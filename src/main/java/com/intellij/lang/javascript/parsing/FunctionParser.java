/*
 * Builds PSI nodes for function declarations, function expressions, arrow functions, parameter
 * lists, decorators and attribute bodies through the shared PsiBuilder. Each entry point opens a
 * marker, parses an attribute list, and hands off to parseFunctionNoMarker. That method reads an
 * optional function keyword and generator star, then the name, the parameter list, the return type
 * and a body, and closes the marker. Builder user data carries state across nested calls: the
 * generator flag and the body-emptiness mode are saved and restored around each function.
 * isArrowFunctionWithParentheses only scans ahead and rolls back to its start marker on every
 * return path. Protected hooks that return false or a fixed element type let dialect subclasses
 * change the grammar.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeNameValuePairImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;

import gnu.trove.TIntStack;

import org.jetbrains.annotations.NotNull;

import static com.intellij.lang.javascript.JSTokenTypes.*;

public class FunctionParser<T extends JavaScriptParser> extends JavaScriptParserBase<T> {

  /**
   * Only Boolean.TRUE counts as async in isAsyncContext, so an absent key means not async.
   */
  public static final Key<Boolean> ASYNC_METHOD_KEY = Key.create("js.asyncMethod");
  /**
   * Selects body handling in parseFunctionNoMarker: null requires a normal body,
   * METHODS_EMPTINESS_ALWAYS forbids a brace body, and METHODS_EMPTINESS_POSSIBLY accepts an
   * arrow, a semicolon or a brace body.
   */
  public static final Key<String> methodsEmptinessKey = Key.create("methodsEmptinessKey");
  public static final String METHODS_EMPTINESS_ALWAYS = "a";
  public static final String METHODS_EMPTINESS_POSSIBLY = "p";
  /**
   * Written only by setIsGenerator, which does nothing when the expression parser reports no
   * generator support.
   */
  public static final Key<Boolean> IS_GENERATOR_FUNCTION_KEY = Key.create("js.generator.Function");
  public static final Key<Boolean> HAD_GET_SET = Key.create("js.getsetParser");

  /**
   * Tags pushed on the stack in isArrowFunctionWithParentheses, so a closing token must match the
   * kind of the last opener; the values only need to differ.
   */
  private static final int B_PAREN = 1;
  private static final int B_BRACE = 2;
  private static final int B_BRACKET = 3;

  protected FunctionParser(final T parser) {
    super(parser);
  }

  /**
   * SOURCE_ELEMENT produces a declaration node and the other two produce expression nodes.
   * PROPERTY also stops the function keyword from being consumed.
   */
  public enum Context {
    EXPRESSION,
    SOURCE_ELEMENT,
    PROPERTY
  }

  public boolean parseFunctionExpression() {
    // The marker is opened before the attribute list, so that list becomes the first child of the
    // function expression node.
    PsiBuilder.Marker functionMarker = builder.mark();
    parseFunctionExpressionAttributeList();
    return parseFunctionNoMarker(Context.EXPRESSION, functionMarker);
  }

  public boolean isFunctionDeclarationStart() {
    return builder.getTokenType() == FUNCTION_KEYWORD;
  }

  public void parseFunctionDeclaration() {
    // The previous emptiness mode is restored in finally, so whatever a nested parse stores does
    // not leak to the caller, even on an exception.
    String prevMethodEmptiness = builder.getUserData(methodsEmptinessKey);
    try {
      PsiBuilder.Marker functionMarker = builder.mark();

      parseAttributesList();

      parseFunctionNoMarker(Context.SOURCE_ELEMENT, functionMarker);
    }
    finally {
      builder.putUserData(methodsEmptinessKey, prevMethodEmptiness);
    }
  }

  public void parseFunctionExpressionAttributeList() {
    parseAttributesList();
  }

  /**
   * Always closes functionMarker, whatever errors occur, and returns false if any sub-parse
   * reported an error.
   */
  public boolean parseFunctionNoMarker(Context context, @NotNull PsiBuilder.Marker functionMarker) {
    boolean functionKeywordWasOmitted = true;
    boolean parsedWithoutErrors = true;
    boolean isGeneratorContext = false;

    // In PROPERTY context the keyword is never consumed, so functionKeywordWasOmitted stays true.
    // That lets keyword names and a leading arrow be accepted later.
    if (builder.getTokenType() == FUNCTION_KEYWORD && context != Context.PROPERTY) {
      builder.advanceLexer();
      functionKeywordWasOmitted = false;

      if (builder.getTokenType() == MULT && isJSorTS()) {
        builder.advanceLexer();
        isGeneratorContext = true;
      }
    }

    // The enclosing function's generator flag is saved here and put back near the end, so a nested
    // function does not change it. The restore is skipped only if a sub-parse throws.
    boolean wasGenerator = isGeneratorContext();
    setIsGenerator(isGeneratorContext);

    // parseFunctionName returns true for a missing name in EXPRESSION context, so only
    // declarations and properties get the missing-name error.
    if (!parseFunctionName(functionKeywordWasOmitted, context)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.function.name"));
      parsedWithoutErrors = false;
    }

    // For EXPRESSION and PROPERTY, a missing '(' creates no empty parameter list node.
    // Declarations still get one.
    parsedWithoutErrors &= parseParameterList(context == Context.EXPRESSION || context == Context.PROPERTY);

    myJavaScriptParser.getTypeParser().tryParseFunctionReturnType();

    String methodEmptiness = builder.getUserData(methodsEmptinessKey);
    if (methodEmptiness == null) {
      // The arrow is consumed only when there was no function keyword, so parseFunctionBody starts
      // at the body itself.
      if (functionKeywordWasOmitted && ARROWS.contains(builder.getTokenType())) {
        builder.advanceLexer();
      }
      parsedWithoutErrors &= myJavaScriptParser.getStatementParser().parseFunctionBody();
    } 
    else if ("a".equals(methodEmptiness)) {
      if (builder.getTokenType() == SEMICOLON) {
        builder.advanceLexer();
      } 
      
      if (builder.getTokenType() == LBRACE) {
        // The brace body is reported but not consumed. The message depends on withinInterfaceKey:
        // absent gives the ambient-declaration text, present gives the interface text.
        String key = builder.getUserData(StatementParser.withinInterfaceKey) == null
                     ? "javascript.ambient.declaration.should.have.no.body"
                     : "interface.function.declaration.should.have.no.body";
        parsedWithoutErrors = false;
        builder.error(JSBundle.message(key));
      }
    } 
    else if ("p".equals(methodEmptiness)) {
      // The literal equals METHODS_EMPTINESS_POSSIBLY. Any token other than an arrow, semicolon or
      // brace leaves the function without a body and reports no error.
      if (functionKeywordWasOmitted && ARROWS.contains(builder.getTokenType())) {
        builder.advanceLexer();
        parsedWithoutErrors &= myJavaScriptParser.getStatementParser().parseFunctionBody();
      } 
      else if (builder.getTokenType() == SEMICOLON) {
        builder.advanceLexer();
      } 
      else if (builder.getTokenType() == LBRACE) {
        parsedWithoutErrors &= myJavaScriptParser.getStatementParser().parseFunctionBody();
      }
    }

    functionMarker.done(context == Context.SOURCE_ELEMENT ? getFunctionDeclarationElementType() : getFunctionExpressionElementType());
    // The left binder pulls a preceding doc comment into the function node.
    functionMarker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);

    setIsGenerator(wasGenerator);

    return parsedWithoutErrors;
  }

  /*
  Allows:
    get/set property name after function/ "function" keyword/omit
   */
  public boolean parseFunctionName(final boolean functionKeywordWasOmitted, final Context context) {
    final JSLanguageDialect dialect = builder.getUserData(JS_DIALECT_KEY);
    // get/set handling is tried when no dialect is stored or the dialect has the E4X feature.
    if (dialect == null || dialect.getOptionHolder().hasFeature(JSLanguageFeature.E4X)) {
      if (parseGetSetAndNameAfterFunctionKeyword(context)) return true;
    }

    IElementType tt = builder.getTokenType();

    // Keyword property names count as a function name only when the function keyword was omitted.
    // With no usable name token, success depends on the context being EXPRESSION, where anonymous
    // functions are allowed.
    if (isIdentifierToken(tt) || (functionKeywordWasOmitted && JSKeywordSets.PROPERTY_NAMES.contains(tt))) {
      parseFunctionIdentifier();
    }
    else
      return context == Context.EXPRESSION;

    return true;
  }

  /**
   * Never applies in EXPRESSION context. If a property-name keyword follows get/set, only the
   * get/set token is consumed and false is returned, so parseFunctionName then reads the name. In
   * PROPERTY context, any property-name start after get/set is parsed here and true is returned.
   */
  protected boolean parseGetSetAndNameAfterFunctionKeyword(Context context) {
    final IElementType firstToken = builder.getTokenType();
    if (JSTokenTypes.GET_SET.contains(firstToken) && context != Context.EXPRESSION) {
      IElementType lookAhead = builder.lookAhead(1);
      if (JSKeywordSets.PROPERTY_NAMES.contains(lookAhead)) {
        builder.advanceLexer();
      }
      else if (context == Context.PROPERTY && myJavaScriptParser.getExpressionParser().isPropertyNameStart(lookAhead)) {
        builder.advanceLexer();
        myJavaScriptParser.getExpressionParser().parsePropertyName();
        return true;
      }
    }
    return false;
  }

  /**
   * Keyword property names go through the expression parser's advancePropertyName; any other token
   * is simply consumed.
   */
  public void parseFunctionIdentifier() {
    final IElementType tt = builder.getTokenType();

    if (JSKeywordSets.PROPERTY_NAMES.contains(tt)) {
      myJavaScriptParser.getExpressionParser().advancePropertyName(tt);
    } else {
      builder.advanceLexer();
    }
  }

  public IElementType getFunctionDeclarationElementType() {
    return JSStubElementTypes.FUNCTION_DECLARATION;
  }

  /**
   * Always creates an attribute list node and returns true. The node is empty unless the current
   * token is export, get or set, and at most one token is consumed.
   */
  public boolean parseAttributesList() {
    final PsiBuilder.Marker attributeListMarker = builder.mark();

    final IElementType attributeType = builder.getTokenType();

    if (attributeType == JSTokenTypes.EXPORT_KEYWORD ||
        attributeType == JSTokenTypes.GET_KEYWORD ||
        attributeType == JSTokenTypes.SET_KEYWORD) {
      builder.advanceLexer();
    }

    attributeListMarker.done(getAttributeListElementType());
    return true;
  }

  public JSStubElementType<JSAttributeListStub, JSAttributeList> getAttributeListElementType() {
    return JSStubElementTypes.ATTRIBUTE_LIST;
  }

  public void parseES7Decorators() {
    // Callers must check for '@' first. Each '@' plus its left-hand-side expression becomes its
    // own ES6_DECORATOR node, and the loop handles consecutive decorators.
    StatementParser.LOG.assertTrue(builder.getTokenType() == AT);

    while (builder.getTokenType() == AT) {
      PsiBuilder.Marker ms = builder.mark();
      builder.advanceLexer();

      ExpressionParser expressionParser = myJavaScriptParser.getExpressionParser();
      expressionParser.parseLeftHandSideExpression(false);
      ms.done(JSStubElementTypes.ES6_DECORATOR);
    }
  }

  public boolean tryParseES7Decorators() {
    // Reports whether '@' was present even when decorators are unsupported. In that case nothing
    // is consumed.
    boolean hadAnnotation = builder.getTokenType() == AT;

    if (hadAnnotation && hasSupportDecorators()) {
      parseES7Decorators();
    }

    return hadAnnotation;
  }

  public boolean hasSupportDecorators() {
    return false;
  }

  public void parseAttributeBody() {
    final PsiBuilder builder = this.builder;
    // Without '(' the loop never runs, and the else branch at the end skips one token instead.
    boolean haveLParen = checkMatches(builder, LPAR, "javascript.parser.message.expected.lparen");

    while(haveLParen) {
      // Computed before the entry's first token is consumed, because that token decides whether a
      // '= value' part may follow.
      boolean hasName = JSAttributeNameValuePairImpl.IDENTIFIER_TOKENS_SET.contains(builder.getTokenType());

      // A comma where an entry should start, as in '(,' or 'a,,', ends the body with an error.
      if (builder.getTokenType() == COMMA) {
        builder.error(JSBundle.message("javascript.parser.message.expected.identifer.or.value"));
        break;
      }

      IElementType tt = builder.getTokenType();
      if (tt == RBRACKET || tt == RPAR) {
        break;
      }

      PsiBuilder.Marker attr = builder.mark();
      // The first token of each entry is consumed inside the entry marker, whether it is a name or
      // a bare value.
      builder.advanceLexer();

      // A name not followed by ',' or ')' must be followed by '=' and a value. For example, 'a =
      // ,' reports the expected-value error.
      if (hasName && builder.getTokenType() != COMMA && builder.getTokenType() != RPAR) {
        checkMatches(builder, EQ, "javascript.parser.message.expected.equal");
        
        IElementType tt2 = builder.getTokenType();
        if (tt2 == COMMA || tt2 == RBRACKET || tt2 == RPAR) {
          builder.error(JSBundle.message("javascript.parser.message.expected.value"));
        } 
        else if (tt2 == IDENTIFIER) {
          // Peeks one token past the identifier and rolls back. If a string literal follows, only
          // the identifier is consumed; otherwise the value is parsed as a simple expression.
          final PsiBuilder.Marker marker = builder.mark();
          builder.advanceLexer();
          final IElementType tt1 = builder.getTokenType();
          marker.rollbackTo();
          
          if (!JSTokenTypes.STRING_LITERALS.contains(tt1)) {
            myJavaScriptParser.getExpressionParser().parseSimpleExpression();
          } else {
            builder.advanceLexer();
          }
        } 
        else {
          builder.advanceLexer();
        }
      }
      
      if (attr != null) {
        attr.done(JSStubElementTypes.ATTRIBUTE_NAME_VALUE_PAIR);
      }
      // A comma continues with the next entry. A comma at end of input reports the missing ')' and
      // returns early, skipping the final paren check.
      if (builder.getTokenType() == COMMA) {
        builder.advanceLexer();
        if (builder.eof()) {
          builder.error(JSBundle.message("javascript.parser.message.expected.rparen"));
          return;
        }
      }
      else {
        break;
      }
    }
    if (haveLParen) {
      checkMatches(builder, RPAR, "javascript.parser.message.expected.rparen");
    } else {
      builder.advanceLexer(); // skip the keyword
    }
  }

  public boolean parseParameterList(boolean funExpr) {
    // A failed type parameter list returns false at once, without looking for '('.
    if (!myJavaScriptParser.getTypeParser().tryParseTypeParameterList()) {
      return false;
    }

    if (builder.getTokenType() != LPAR) {
      builder.error(JSBundle.message("javascript.parser.message.expected.lparen"));
      // Declarations still get an empty parameter list node, so the function node keeps a
      // parameter list child.
      if (!funExpr) {
        PsiBuilder.Marker parameterList = builder.mark();
        parameterList.done(getParameterListElementType());
      }
      return false;
    }
    boolean hasErrors = false;

    PsiBuilder.Marker parameterList = builder.mark();
    builder.advanceLexer();

    boolean first = true;
    // At end of input the token is null, so the comma check on the next pass fails and the loop
    // breaks.
    while (builder.getTokenType() != RPAR) {
      if (first) {
        first = false;
      } else {
        if (builder.getTokenType() != COMMA) {
          builder.error(JSBundle.message("javascript.parser.message.expected.comma.or.rparen"));
          hasErrors = true;
          break;
        }
        builder.advanceLexer();

        // A trailing comma as in '(a, b,)' is accepted only when the hook allows it. Otherwise the
        // next pass tries to read a parameter at ')' and reports a missing name.
        if (builder.getTokenType() == RPAR && allowLastCommaInParameterAndArgumentList()) {
          break;
        }
      }

      // Opened before '...' so a rest marker ends up inside the parameter node.
      final PsiBuilder.Marker parameter = builder.mark();

      if (builder.getTokenType() == JSTokenTypes.DOT_DOT_DOT) {
        builder.advanceLexer();
      }

      hasErrors |= !parseSingleParameter(parameter);
    }
    // ')' is consumed only if present; after a comma error the list node closes without it.
    if (builder.getTokenType() == RPAR) {
      builder.advanceLexer();
    }
    parameterList.done(getParameterListElementType());
    
    // first stays true only for '()', which always counts as success.
    if (first) return true; // empty arg list
    
    return !hasErrors;
  }

  /**
   * The marker passed in is the one opened for a single parameter. It is closed with the resulting
   * type, or dropped when the result is rejected. Only critical errors make this return false.
   */
  protected boolean parseSingleParameter(PsiBuilder.Marker parameterList) {
    ParseResult parseResult = doParseSingleParameter();
    if (parseResult.acceptResult) {
      parameterList.done(parseResult.elementType);
    }
    else {
      parameterList.drop();
    }
    return !parseResult.hasCriticalErrors;
  }

  /**
   * Separates errors that fail the parameter list from errors that are only recorded. acceptResult
   * decides whether the parameter marker is kept or dropped.
   */
  public static class ParseResult {
    public final boolean hasCriticalErrors;
    public final boolean hasOtherErrors;
    public final boolean acceptResult;
    public final IElementType elementType;

    public ParseResult(final boolean hasCriticalErrors,
                       boolean hasOtherErrors,
                       boolean acceptResult,
                       IElementType elementType) {
      this.hasCriticalErrors = hasCriticalErrors;
      this.acceptResult = acceptResult;
      this.elementType = elementType;
      this.hasOtherErrors = hasOtherErrors;
    }
  }

  protected ParseResult doParseSingleParameter() {
    boolean hasCriticalErrors = false;
    boolean hasOtherErrors = false;

    IElementType elementType = getParameterType();
    boolean acceptResult;
    // The base attribute parser always returns false, so keyword names are accepted only in
    // subclasses whose attribute list skips a token.
    boolean parameterNameTokenSkipped = parseParameterAttributeList();
    IElementType tt = builder.getTokenType();

    if (isParameterName(parameterNameTokenSkipped, tt)) {
      builder.advanceLexer();
      parseParameterOptionalMark();
      // Returns false whenever no ':' annotation begins, so a plain 'a' sets hasOtherErrors. That
      // flag is recorded but never reported.
      if (!tryParseArrowFunctionParameterType()) {
        hasOtherErrors = true;
      }

      // The default value is always parsed so its tokens are consumed. Where initializers are
      // unsupported, an error marker spans '= expr' and the error counts as critical.
      if (builder.getTokenType() == EQ) {
        PsiBuilder.Marker m = null;
        if (!hasParameterInitializers()) {
          m = builder.mark();
        }
        builder.advanceLexer(); // '='
        myJavaScriptParser.getExpressionParser().parseAssignmentExpression(true);

        if (m != null) {
          m.error(JSBundle.message("javascript.parser.message.expected.comma.or.rparen"));
          hasCriticalErrors = true;
        }
      }
      acceptResult = true;
    } 
    else if (willParseDestructuringAssignment()) {
      // Patterns such as '{a}' or '[a]' are parsed by the expression parser, which returns the
      // element type to use.
      elementType = myJavaScriptParser.getExpressionParser().parseDestructuringElementNoMarker(getParameterType(), true, true);
      acceptResult = true;
    } 
    else {
      // Error situation - try recover parameter syntax
      builder.error(JSBundle.message("javascript.parser.message.expected.formal.parameter.name"));
      hasCriticalErrors = true;

      // Recovery consumes '= expr' or a type, so parsing resumes near the next comma. The
      // parameter marker is then dropped.
      if (hasParameterInitializers() && builder.getTokenType() == EQ) {
        builder.advanceLexer();
        myJavaScriptParser.getExpressionParser().parseAssignmentExpression(true);
      } else {
        myJavaScriptParser.getTypeParser().tryParseType();
      }
      acceptResult = false;
    }
    return new ParseResult(hasCriticalErrors, hasOtherErrors, acceptResult, elementType);
  }

  protected boolean isParameterName(boolean parameterNameTokenSkipped, IElementType tt) {
    // Accepts any identifier, or an identifier-name keyword once an attribute list has consumed a
    // token.
    return isIdentifierToken(tt) || (parameterNameTokenSkipped && JSKeywordSets.IDENTIFIER_NAMES.contains(tt));
  }

  protected boolean allowLastCommaInParameterAndArgumentList() {
    return false;
  }

  protected boolean tryParseArrowFunctionParameterType() {
    // tryParseType runs regardless; the result tells only whether a ':' annotation started.
    final boolean reliable = builder.getTokenType() == JSTokenTypes.COLON;
    myJavaScriptParser.getTypeParser().tryParseType();
    return reliable;
  }

  public JSStubElementType<JSParameterStub, JSParameter> getParameterType() {
    return JSStubElementTypes.FORMAL_PARAMETER;
  }

  public void parseParameterOptionalMark() { }

  public boolean willParseDestructuringAssignment() {
    // Destructuring parameters are never tried for ECMAL4.
    return !isECMAL4() && willParseDestructuringAssignment(builder.getTokenType());
  }

  public static boolean willParseDestructuringAssignment(IElementType tokenType) {
    return tokenType == LBRACKET || tokenType == LBRACE;
  }

  protected boolean hasParameterInitializers() {
    return false;
  }

  // parameterNameTokenSkipped
  protected boolean parseParameterAttributeList() {
    // Decorators are wrapped in an attribute list node only when supported and '@' is present. The
    // base always returns false.
    if (hasSupportDecorators() && builder.getTokenType() == AT) {
      final PsiBuilder.Marker annotationsMarker = builder.mark();
      tryParseES7Decorators();
      annotationsMarker.done(getAttributeListElementType());
    }
    return false;
  }

  public boolean parseArrowFunction() {
    // Returns false with the marker rolled back when the input is not an arrow function, so
    // nothing is consumed.
    return parseArrowFunctionWithoutModifiers(builder.mark());
  }

  protected boolean parseArrowFunctionWithoutModifiers(@NotNull PsiBuilder.Marker arrowFunction) {
    final IElementType firstToken = builder.getTokenType();
    // For 'x => x * 2' a parameter list node holding one parameter node is built around the single
    // identifier.
    if (isIdentifierToken(firstToken) && ARROWS.contains(builder.lookAhead(1))) {
      PsiBuilder.Marker marker = builder.mark();
      PsiBuilder.Marker mark = builder.mark();

      builder.advanceLexer();
      mark.done(getParameterType());
      marker.done(getParameterListElementType());
      marker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    } else {
      // Scanning ahead first means a parenthesized expression such as '(a + b)' is rolled back
      // untouched.
      if (!isArrowFunctionWithParentheses(false)) {
        arrowFunction.rollbackTo();
        return false;
      }

      parseParameterList(true);

      // A failed return type rolls back the whole arrow function marker.
      if (!tryParseArrowReturnType(arrowFunction, true)) return false;
    }

    IElementType arrow = builder.getTokenType();
    // The scan can accept an arrow function early, for example on '(a?:', before seeing '=>'. A
    // missing arrow is then reported, but the node is still built.
    if (ARROWS.contains(arrow)) {
      builder.advanceLexer();
      myJavaScriptParser.getStatementParser().parseBlockOrFunctionBody(StatementParser.BlockType.ARROW_FUNCTION_BODY);

    } else {
      builder.error(JSBundle.message("javascript.parser.message.expected.eqgt"));
    }

    arrowFunction.done(getFunctionExpressionElementType());
    arrowFunction.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);

    return true;
  }

  private boolean tryParseArrowReturnType(
    @NotNull PsiBuilder.Marker arrowFunction, boolean allowArrow) {
    IElementType tt = builder.getTokenType();
    // Only a ':' triggers return type parsing. On failure, the marker given by the caller is
    // rolled back.
    if (tt == COLON && !myJavaScriptParser.getTypeParser().tryParseArrowFunctionReturnType()) {
      arrowFunction.rollbackTo();
      return false;
    }
    return true;
  }

  public boolean isArrowFunctionWithParentheses(boolean expectOnlyDestructuring) {
    // Every return path below rolls back to this marker, so the scan never consumes tokens.
    PsiBuilder.Marker beforeSignature = builder.mark();

    // Type parameters are skipped by counting '<' and '>' until the balance reaches zero or input
    // ends. For '<T>(' the balance goes 1, stays 1 on T, and drops to 0 on '>', stopping at '('.
    if (builder.getTokenType() == JSTokenTypes.LT) { // generic stuff in TS
      builder.advanceLexer();

      int balance = 1;
      do {
        if (builder.eof()) {
          break;
        }
        IElementType tt = builder.getTokenType();
        if (tt == JSTokenTypes.LT) {
          balance++;
        } else if (tt == JSTokenTypes.GT) {
          balance--;
        }
        builder.advanceLexer();
      } while (balance != 0);
    }

    if (builder.getTokenType() != LPAR) {
      beforeSignature.rollbackTo();
      return false;
    }

    // lookAhead(1) is the token after '(', which must plausibly start a parameter.
    IElementType tt = builder.lookAhead(1);
    if (!isValidFirstParameterStart(tt)) {
      beforeSignature.rollbackTo();
      return false;
    }

    // A closing token that does not match the last opener, as in '(a]', means this is not a
    // parameter list.
    TIntStack braceBalance = new TIntStack();

    boolean seenQuestion = false;
    boolean isEmpty = false;
    boolean seenColonCast = false;

    while (!builder.eof()) {
      tt = builder.getTokenType();

      if (tt == LPAR) {
        // Records top-level '()' so a following ':' can be accepted as a return type.
        if (braceBalance.size() == 0 && builder.lookAhead(1) == RPAR) {
          isEmpty = true;
        }
        braceBalance.push(B_PAREN);
      }
      else if (tt == RPAR) {
        if (braceBalance.size() == 0 || braceBalance.pop() != B_PAREN) {
          beforeSignature.rollbackTo();
          return false;
        }

        // The outermost ')' ends the scan; the token after it decides.
        if (braceBalance.size() == 0) {
          builder.advanceLexer();
          // After a top-level ':' cast, a further ':' after ')' lets shouldBreakCast accept the
          // arrow early. The base hook declines.
          if (seenColonCast && builder.getTokenType() == COLON) {
            if (shouldBreakCast()) {
              beforeSignature.rollbackTo();
              return true;
            }
          }
          break;
        } 
        
        // A nested ')' clears the cast flag, so only a colon after the last nested group counts.
        seenColonCast = false;
      }
      else if (tt == LBRACE) {
        braceBalance.push(B_BRACE);
      }
      else if (tt == RBRACE) {
        if (braceBalance.size() == 0 || braceBalance.pop() != B_BRACE) {
          beforeSignature.rollbackTo();
          return false;
        }
      }
      else if (tt == LBRACKET) {
        braceBalance.push(B_BRACKET);
      }
      else if (tt == RBRACKET) {
        if (braceBalance.size() == 0 || braceBalance.pop() != B_BRACKET) {
          beforeSignature.rollbackTo();
          return false;
        }
      }
      else if (tt == QUEST) {
        // At the top level, '?' followed by ':' is an optional typed parameter such as '(a?: T)'
        // and is accepted at once. Any other '?' may start a conditional.
        if (braceBalance.size() == 1 && braceBalance.peek() == B_PAREN) {
          if (builder.lookAhead(1) == COLON) {
            beforeSignature.rollbackTo();
            return true;
          }
          seenQuestion = true;
        }
      } else if (tt == COLON) {
        // A top-level ':' after a '?' means a conditional like '(a ? b : c)', so this is not an
        // arrow function. Without colon-cast support, any other top-level ':' is a type annotation
        // and is accepted.
        if (braceBalance.size() == 1 && braceBalance.peek() == B_PAREN) {
          if (seenQuestion) {
            beforeSignature.rollbackTo();
            return false;
          }
          if (!supportsColonTypeCast()) {
            beforeSignature.rollbackTo();
            return true;
          }
          seenColonCast = true;
        }
      } else if (tt == COMMA && braceBalance.size() == 1 && braceBalance.peek() == B_PAREN) {
        // A top-level ',' followed by '=' is accepted at once. Any comma starts a new parameter,
        // so the '?' seen so far is forgotten.
        if (builder.lookAhead(1) == JSTokenTypes.EQ) {
          beforeSignature.rollbackTo();
          return true;
        }
        seenQuestion = false;
      }

      // In destructuring-only mode, '||' or '&&' directly in the parens or in braces marks an
      // expression, not parameters.
      if (expectOnlyDestructuring &&
          (tt == JSTokenTypes.OR || tt == JSTokenTypes.AND) &&
          (braceBalance.size() == 1 && braceBalance.peek() == B_PAREN || braceBalance.peek() == B_BRACE)) {
        beforeSignature.rollbackTo();
        return false;
      }
      
      builder.advanceLexer();
    }

    // For '(): T' the colon after empty parens is enough to accept.
    if (isEmpty && builder.getTokenType() == COLON) {
      beforeSignature.rollbackTo();
      return true;
    }

    if (!tryParseArrowReturnType(beforeSignature, false)) {
      return false;
    }

    // The final answer is whether an arrow follows the parameters and any return type.
    final boolean result = ARROWS.contains(
      builder.getTokenType()
    );
    beforeSignature.rollbackTo();
    return result;
  }

  protected boolean shouldBreakCast() {
    return false;
  }

  protected boolean isValidFirstParameterStart(IElementType tt) {
    // ')', '...' and, outside ECMAL4, '[' or '{' are always valid starts. Any other token must be
    // a parameter name.
    if (tt != RPAR && tt != JSTokenTypes.DOT_DOT_DOT &&
        (isECMAL4() || !willParseDestructuringAssignment(tt))) {
      boolean isParameterName = isParameterName(true, tt);
      if (!isParameterName) return false;

      int lookaheadSteps = 2;
      // lookAhead(2) is the token after the keyword. After 'async function', the step moves on to
      // the token after 'function'.
      if (tt == JSTokenTypes.CLASS_KEYWORD ||
          tt == JSTokenTypes.FUNCTION_KEYWORD ||
          (tt == JSTokenTypes.ASYNC_KEYWORD && ((tt = builder.lookAhead(lookaheadSteps++)) == JSTokenTypes.FUNCTION_KEYWORD))
      ) {
        IElementType nextAfterKeyword = builder.lookAhead(lookaheadSteps);
        // A name after the keyword, as in '(function f', means a function or class expression, not
        // a parameter.
        if (isIdentifierToken(nextAfterKeyword)) return false;
        if (tt == JSTokenTypes.FUNCTION_KEYWORD) {
          // '(function(' and '(function*' are function expressions. Any other follower lets
          // 'function' act as a parameter name.
          return nextAfterKeyword != LPAR && nextAfterKeyword != MULT; // function expression
        }
        // '(class {' is a class expression.
        return nextAfterKeyword != LBRACE;
      }
      return true;
    }

    return true;
  }

  /**
   * The base returns false, so a top-level ':' in parentheses is always treated as a type
   * annotation.
   */
  protected boolean supportsColonTypeCast() {
    return false;
  }

  public JSStubElementType<JSParameterListStub, JSParameterList> getParameterListElementType() {
    return JSStubElementTypes.PARAMETER_LIST;
  }

  protected IElementType getFunctionExpressionElementType() {
    return JSStubElementTypes.FUNCTION_EXPRESSION;
  }

  public boolean isAsyncContext() {
    return Boolean.TRUE.equals(builder.getUserData(ASYNC_METHOD_KEY));
  }

  public void setIsGenerator(boolean isGenerator) {
    // Without generator support nothing is stored, and isGeneratorContext falls back to the
    // dialect check.
    if (!myJavaScriptParser.getExpressionParser().hasGeneratorsSupport()) {
      return;
    }
    builder.putUserData(IS_GENERATOR_FUNCTION_KEY, isGenerator);
  }

  public boolean isGeneratorContext() {
    if (myJavaScriptParser.getExpressionParser().hasGeneratorsSupport()) {
      return Boolean.TRUE.equals(builder.getUserData(IS_GENERATOR_FUNCTION_KEY));
    }

    JSLanguageDialect dialect = myJavaScriptParser.getDialect();
    // Without generator support, every function in a dialect at JavaScript 1.7 or later counts as
    // a generator context.
    return dialect != null && dialect.isAtLeast(JavaScriptSupportLoader.JAVASCRIPT_1_7);
  }

  protected boolean parseParameterListAndBody(final PsiBuilder.Marker attributesStart, final IElementType stubElementType) {
    // Goes through the main parser's function parser rather than this instance, so whichever
    // function parser it returns is used. Passing false makes a missing '(' still create a
    // parameter list node.
    boolean lexerAdvanced = myJavaScriptParser.getFunctionParser().parseParameterList(false);

    lexerAdvanced |= myJavaScriptParser.getTypeParser().tryParseFunctionReturnType();

    // attempt to parse function body
    lexerAdvanced |= myJavaScriptParser.getStatementParser().parseFunctionBody();

    // Closes the caller's marker with the given type. The return value is true when any of the
    // three calls returned true.
    attributesStart.done(stubElementType);
    attributesStart.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    return lexerAdvanced;
  }
}
