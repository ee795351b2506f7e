/*
 * Parses ES6 statement-level constructs: class members, extends-list entries, `for await` headers
 * and decorator declarations. parseClassMember reads modifiers, then builds either a mixin
 * statement or, through parseStandardClassMember and parseNamedClassMember, a field or a method.
 * The generator flag held by the ES6FunctionParser is shared state: it is saved before each member
 * and restored after it, and while a method is parsed it follows that method's own flag.
 * parseNamedClassMember reads flags left in PsiBuilder user data (async, generator, get/set) to
 * choose between field and method. Protected hooks let subclasses change element types, name
 * parsing and method-start detection.
 */
package com.intellij.lang.ecmascript6.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.StatementParser;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructure;
import com.intellij.lang.javascript.parsing.modifiers.JSModifiersStructureLeaf;
import com.intellij.lang.javascript.parsing.modifiers.JSOneOfModifiersStructure;
import com.intellij.lang.javascript.parsing.modifiers.JSOrderedModifiersStructure;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub;
import com.intellij.psi.tree.IElementType;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class ES6StatementParser<P extends ES6Parser<?, ?, ?, ?>> extends StatementParser<P> {

  public ES6StatementParser(P javaScriptParser) {
    super(javaScriptParser);
  }

  /**
   * Modifier groups in order: access keyword, then two slots that each take static or async (so
   * either order parses), then get/set, then `*`.
   */
  private static final JSModifiersStructure CLASS_MEMBER_MODIFIERS_STRUCTURE = new JSOrderedModifiersStructure(
    new JSOneOfModifiersStructure(JSTokenTypes.PRIVATE_KEYWORD, JSTokenTypes.PUBLIC_KEYWORD),
    new JSOneOfModifiersStructure(JSTokenTypes.STATIC_KEYWORD, JSTokenTypes.ASYNC_KEYWORD),
    new JSOneOfModifiersStructure(JSTokenTypes.ASYNC_KEYWORD, JSTokenTypes.STATIC_KEYWORD),
    new JSOneOfModifiersStructure(JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD),
    new JSModifiersStructureLeaf(JSTokenTypes.MULT)
  );

  /**
   * Same order with a trailing `#` leaf, chosen only when the dialect enables private sharp
   * syntax.
   */
  private static final JSModifiersStructure CLASS_MEMBER_MODIFIERS_STRUCTURE_WITH_ES_PRIVATE = new JSOrderedModifiersStructure(
    new JSOneOfModifiersStructure(JSTokenTypes.PRIVATE_KEYWORD, JSTokenTypes.PUBLIC_KEYWORD),
    new JSOneOfModifiersStructure(JSTokenTypes.STATIC_KEYWORD, JSTokenTypes.ASYNC_KEYWORD),
    new JSOneOfModifiersStructure(JSTokenTypes.ASYNC_KEYWORD, JSTokenTypes.STATIC_KEYWORD),
    new JSOneOfModifiersStructure(JSTokenTypes.GET_KEYWORD, JSTokenTypes.SET_KEYWORD),
    new JSModifiersStructureLeaf(JSTokenTypes.MULT),
    new JSModifiersStructureLeaf(JSTokenTypes.SHARP)
  );

  /**
   * Predicate passed to parseModifiers: true when the current token can begin a member name,
   * meaning a property-name keyword, `*`, or `[` for a computed name.
   */
  private static final Predicate<PsiBuilder> IS_MEMBER_NAME_START = (builder) -> {
    final IElementType token = builder.getTokenType();
    return JSKeywordSets.PROPERTY_NAMES.contains(token) || token == JSTokenTypes.MULT || token == JSTokenTypes.LBRACKET;
  };

  @Override
  protected void parseClassMember() {
    PsiBuilder.Marker classMember = builder.mark();
    // The offset feeds the assertion at the end, which requires each call to consume at least one
    // token.
    final int classMemberOffset = builder.getCurrentOffset();
    // A lone `;` in a class body becomes an empty statement, so the member marker is dropped.
    if (builder.getTokenType() == JSTokenTypes.SEMICOLON) {
      classMember.drop();
      parseEmptyStatement();
      return;
    }
    // Saved before modifiers are read so the enclosing generator context comes back after this
    // member, whichever path runs.
    boolean wasGenerator = ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).isGeneratorContext();
    // The result is true when modifiers consumed tokens; the error path uses it to avoid skipping
    // an extra token.
    boolean lexerAdvanced = parseClassMemberModifiers();

    final IElementType nextToken = builder.getTokenType();
    // `mixin` counts only when an identifier follows; otherwise `mixin` is parsed as an ordinary
    // member name.
    if (nextToken == JSTokenTypes.MIXIN_KEYWORD && isIdentifierToken(builder.lookAhead(1))) {
      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.IDENTIFIER) {
        myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
      }
      forceCheckForSemicolon();
      classMember.done(JSElementTypes.MIXIN_STATEMENT);
    } else {
      parseStandardClassMember(classMember, lexerAdvanced);
    }
    ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).setIsGenerator(wasGenerator);
    assert builder.getCurrentOffset() > classMemberOffset;
  }

  /**
   * On a token that cannot start a name, one token is skipped only if modifiers consumed nothing,
   * so the progress assertion in parseClassMember still holds.
   */
  protected void parseStandardClassMember(final PsiBuilder.Marker classMember, final boolean lexerAdvanced) {
    if (isNamedClassMemberStart()) {
      parseNamedClassMember(classMember);
    } else {
      builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
      if (!lexerAdvanced) builder.advanceLexer();
      classMember.drop();
    }
  }

  /**
   * The returned flag becomes lexerAdvanced in parseClassMember.
   */
  protected boolean parseClassMemberModifiers() {
    return myJavaScriptParser.parseModifiers(allowPrivatePropertySyntax(builder)
                                             ? CLASS_MEMBER_MODIFIERS_STRUCTURE_WITH_ES_PRIVATE : CLASS_MEMBER_MODIFIERS_STRUCTURE, false, IS_MEMBER_NAME_START);
  }

  protected boolean isNamedClassMemberStart() {
    return myJavaScriptParser.getExpressionParser().isPropertyNameStart(builder.getTokenType());
  }

  /**
   * With no dialect stored under JS_DIALECT_KEY, the feature counts as off;
   * allowDecoratorDeclarations below uses the same rule.
   */
  static boolean allowPrivatePropertySyntax(PsiBuilder builder) {
    JSLanguageDialect dialect = builder.getUserData(JS_DIALECT_KEY);
    return dialect != null && dialect.getOptionHolder().hasFeature(JSLanguageFeature.PRIVATE_SHARP_SYNTAX);
  }

  static boolean allowDecoratorDeclarations(PsiBuilder builder) {
    JSLanguageDialect dialect = builder.getUserData(JS_DIALECT_KEY);
    return dialect != null && dialect.getOptionHolder().hasFeature(JSLanguageFeature.DECORATOR_DECLARATIONS);
  }

  protected void parseNamedClassMember(@NotNull final PsiBuilder.Marker classMember) {
    // Token after the name start; for a computed name it is replaced below by the token after `]`.
    IElementType lookahead = builder.lookAhead(1);
    final PsiBuilder.Marker mark = builder.mark();
    boolean skipName = false;
    final IElementType nextToken = builder.getTokenType();

    // A name-like token after an async, `*` or get/set modifier forces the method path even
    // without `(`: for `async foo` the method path is taken, while `x = 1` has none of these
    // flags.
    boolean shouldBeFunc = (nextToken == JSTokenTypes.LBRACKET || isIdentifierToken(nextToken) || JSKeywordSets.PROPERTY_NAMES.contains(nextToken) || JSTokenTypes.LITERALS.contains(nextToken)) &&
                            (builder.getUserData(ES6FunctionParser.HAD_ASYNC_MODIFIER_KEY) == Boolean.TRUE ||
                            builder.getUserData(FunctionParser.IS_GENERATOR_FUNCTION_KEY) == Boolean.TRUE ||
                            builder.getUserData(FunctionParser.HAD_GET_SET) == Boolean.TRUE);
    // Cleared so a get/set seen on this member does not carry over to the next one.
    builder.putUserData(FunctionParser.HAD_GET_SET, null);

    // A computed `[expr]` name is consumed here, so the field or method path must not parse a name
    // again.
    if (nextToken == JSTokenTypes.LBRACKET) {
      parseMemberPropertyWithBrackets();
      skipName = true;
      lookahead = builder.getTokenType();
    }

    // Field path example: in `x: number = 1;` the lookahead is `:`, not `(` or `<`, and no flag is
    // set, so a field statement wraps a field element and takes the doc comment on its left.
    if (!isPossibleMemberFunctionStart(lookahead) && !shouldBeFunc) {
      parseMemberVariable(mark, skipName);
      forceCheckForSemicolon();
      classMember.done(getFieldStatementElementType());
      classMember.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    } else {
      mark.drop();
      // A method body does not run in the enclosing generator's context. The flag follows the
      // member's own `*` modifier while the method is parsed and is restored afterwards.
      boolean wasGenerator = ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).isGeneratorContext();
      ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).setIsGenerator(
        builder.getUserData(FunctionParser.IS_GENERATOR_FUNCTION_KEY) == Boolean.TRUE);
      parseMemberFunction(classMember, skipName);
      ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).setIsGenerator(wasGenerator);
    }
  }

  /**
   * Hook for subclasses that build a different field statement type.
   */
  protected JSStubElementType<JSVarStatementStub, JSVarStatement> getFieldStatementElementType() {
    return ES6ElementTypes.FIELD_STATEMENT;
  }

  protected void parseMemberPropertyWithBrackets() {
    myJavaScriptParser.getExpressionParser().parsePropertyName();
  }

  /**
   * `(` starts a parameter list and `<` a type parameter list, so either one after the name marks
   * a method.
   */
  protected boolean isPossibleMemberFunctionStart(final IElementType lookahead) {
    return JSTokenTypes.LPAR == lookahead || JSTokenTypes.LT == lookahead;
  }

  /**
   * Builds a method from its name (unless computed), parameter list, optional return type, and
   * then a body or a `;`, completing the marker with the function parser's declaration type.
   */
  protected void parseMemberFunction(final PsiBuilder.Marker classMember, boolean skipName) {
    if (!skipName) {
      parserMemberFunctionName();
    }

    final ES6FunctionParser functionParser = (ES6FunctionParser)myJavaScriptParser.getFunctionParser();
    functionParser.parseParameterList(false);
    myJavaScriptParser.getTypeParser().tryParseType();

    // The body is parsed through whatever statement parser the main parser holds, so a subclass
    // parser stays in charge.
    if (builder.getTokenType() == JSTokenTypes.LBRACE) {
      ((ES6StatementParser<?>)myJavaScriptParser.getStatementParser()).parseFunctionBody();
    } else {
      // With no `{`, a `;` is required, which allows bodiless method declarations.
      checkMemberFunctionSuffix();
    }

    checkForSemicolon();
    classMember.done(functionParser.getFunctionDeclarationElementType());
    classMember.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  /**
   * Returns false after reporting a missing name; parseMemberFunction ignores the result and goes
   * on to the parameter list.
   */
  protected boolean parserMemberFunctionName() {
    final boolean nameParsed = ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).parseFunctionName(
      true, FunctionParser.Context.PROPERTY);
    if (!nameParsed) {
      builder.error(JSBundle.message("javascript.parser.message.expected.function.name"));
      return false;
    }
    return true;
  }

  protected void checkMemberFunctionSuffix() {
    checkMatches(builder, JSTokenTypes.SEMICOLON, "javascript.parser.message.expected.lbrace.or.semicolon");
  }

  /**
   * The marker, opened before the name, spans name, optional type annotation and optional `=
   * initializer`, and is completed as a field element.
   */
  protected void parseMemberVariable(final PsiBuilder.Marker variable, boolean skipName) {
    if (!skipName) {
      parseMemberVariableName();
    }
    myJavaScriptParser.getTypeParser().tryParseType();

    if (builder.getTokenType() == JSTokenTypes.EQ) {
      parseVariableInitializer(false);
    }
    variable.done(getFieldElementType());
    variable.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  protected void parseMemberVariableName() {
    myJavaScriptParser.getExpressionParser().parsePropertyName();
  }

  @Override
  protected boolean parseReferenceListMember() {
    final PsiBuilder.Marker refMember = builder.mark();

    final ES6ExpressionParser expressionParser = (ES6ExpressionParser)myJavaScriptParser.getExpressionParser();
    final boolean result = expressionParser.parseLeftHandSideExpression(false);

    if (result) {
      myJavaScriptParser.getTypeParser().tryParseTypeArgumentList(true, true);
      refMember.done(JSStubElementTypes.EXTENDS_LIST_MEMBER);
    }
    else {
      refMember.drop();
    }

    return result;
  }

  public static boolean isAttributeListPartOrMethodNameStart(final IElementType token) {
    return JSKeywordSets.PROPERTY_NAMES.contains(token) || token == JSTokenTypes.LBRACKET || isFunctionAttributeListPart(token);
  }

  /**
   * Tokens that may come before a method name: `*`, get, set or async.
   */
  public static boolean isFunctionAttributeListPart(final IElementType token) {
    return token == JSTokenTypes.MULT || token == JSTokenTypes.GET_KEYWORD || token == JSTokenTypes.SET_KEYWORD ||
           token == JSTokenTypes.ASYNC_KEYWORD;
  }

  @Override
  public boolean parseForLoopHeader() {
    // For `for await (`, both `for` and `await` are consumed before the condition is parsed; every
    // other form goes to the superclass.
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.FOR_KEYWORD);
    if (builder.lookAhead(1) == JSTokenTypes.AWAIT_KEYWORD) {
      builder.advanceLexer();
      builder.advanceLexer();
      return parseForLoopHeaderCondition();
    }

    return super.parseForLoopHeader();
  }

  @Override
  protected void parseES6DecoratorDeclaration(@NotNull final PsiBuilder.Marker decoratorMark) {
    LOG.assertTrue(JSTokenTypes.DECORATOR_KEYWORD == builder.getTokenType());
    builder.advanceLexer();

    if (builder.getTokenType() != JSTokenTypes.AT) {
      builder.error(JSBundle.message("javascript.parser.message.expected.at"));
      decoratorMark.drop();
      return;
    }

    // Read before the lexer moves on, since it decides later which tokens may follow a missing
    // name or body.
    String methodsMustBeEmpty = builder.getUserData(FunctionParser.methodsEmptinessKey);

    builder.advanceLexer();

    // After a missing name, parsing goes on only if `{`, `(` or, in bodiless mode, `;` follows;
    // otherwise the marker is dropped.
    if (!((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).parseFunctionName(false, FunctionParser.Context.SOURCE_ELEMENT)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      final IElementType type = builder.getTokenType();
      if (type != JSTokenTypes.LBRACE && type != JSTokenTypes.LPAR &&
          (methodsMustBeEmpty == null || type != JSTokenTypes.SEMICOLON)) {
        decoratorMark.drop();
        return;
      }
    }

    myJavaScriptParser.getTypeParser().tryParseTypeParameterList();

    if (builder.getTokenType() == JSTokenTypes.LPAR) {
      ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).parseParameterList(false);
    }

    if (builder.getTokenType() != JSTokenTypes.LBRACE) {
      // In bodiless mode the declaration is complete without braces, and a trailing `;` is
      // consumed if present.
      if (methodsMustBeEmpty != null) {
        if (builder.getTokenType() == JSTokenTypes.SEMICOLON) builder.advanceLexer();
        decoratorMark.done(ES6StubElementTypes.ES6_DECORATOR_DECLARATION);
        return;
      }
      builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
      decoratorMark.drop();
      return;
    }

    builder.advanceLexer();

    ((ES6FunctionParser)myJavaScriptParser.getFunctionParser()).tryParseES7Decorators();

    // A missing `}` is reported but the declaration is still completed, so the decorators already
    // parsed stay in the tree.
    if (builder.getTokenType() != JSTokenTypes.RBRACE) {
      builder.error(JSBundle.message("javascript.parser.message.expected.rbrace"));
    }
    else {
      builder.advanceLexer();
    }

    decoratorMark.done(ES6StubElementTypes.ES6_DECORATOR_DECLARATION);
  }

  @Override
  protected boolean isModifier(IElementType token) {
    // `async` is a statement modifier only when `function` follows directly; for any other
    // follower the answer is false and the superclass is not consulted.
    if (token == JSTokenTypes.ASYNC_KEYWORD) {
      return builder.lookAhead(1) == JSTokenTypes.FUNCTION_KEYWORD;
    }

    return super.isModifier(token);
  }

  /**
   * Hook for subclasses that build a different field element type.
   */
  public IElementType getFieldElementType() {
    return ES6ElementTypes.FIELD;
  }
}
