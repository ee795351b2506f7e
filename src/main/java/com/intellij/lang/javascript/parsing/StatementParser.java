/*
 * Parses JavaScript-family statements and declarations on a PsiBuilder by recursive descent.
 * parseSourceElement and doParseStatement look at the current token and hand off to a routine for
 * each statement kind; each routine opens a marker, consumes tokens, reports errors in place and
 * closes the marker with an element type. Ordinary blocks are only scanned for brace and paren
 * nesting and collapsed into one BLOCK_STATEMENT leaf, which parseBlockBodyDeeply later parses
 * statement by statement. State is shared through builder user data (withinInterfaceKey,
 * methodsEmptinessKey, IS_BLOCK_BODY_CONTEXT, JS_DIALECT_KEY). Most routines assert their starting
 * keyword, so callers must position the builder on it first, and protected hooks let dialect
 * subclasses swap element types and grammar pieces.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.WhitespacesBinders;
import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import gnu.trove.TIntStack;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Generic over the owning parser so that the function, expression and type sub-parsers reached
 * through myJavaScriptParser keep their dialect-specific types; builder and myJavaScriptParser are
 * inherited from JavaScriptParserBase.
 */
public class StatementParser<T extends JavaScriptParser> extends JavaScriptParserBase<T> {

  /**
   * Used mainly through assertTrue to check the token a routine expects to start on; a failed
   * check is logged and parsing continues.
   */
  protected final static Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.parsing.StatementParsing");

  /**
   * When this user-data key holds any non-null value, parseVarStatementNoMarker reports the
   * variable declaration as an error but still parses it.
   */
  public final static Key<String> withinInterfaceKey = Key.create("within.interface");

  protected StatementParser(T parser) {
    super(parser);
  }

  /**
   * Handles the top level and function bodies: function declarations come first, then import,
   * export, and finally the general statement dispatcher with classes allowed.
   */
  public void parseSourceElement() {
    IElementType tokenType = builder.getTokenType();
    boolean acceptES6ExportImports = isAcceptES6ExportImports();
    final FunctionParser<? extends JavaScriptParser> functionParser = myJavaScriptParser.getFunctionParser();
    // An import followed by "(" or "." is the call or meta-property expression form, so only other
    // imports reach parseES6ImportStatement.
    if (functionParser.isFunctionDeclarationStart()) {
      functionParser.parseFunctionDeclaration();
    }
    else if (acceptES6ExportImports && tokenType == JSTokenTypes.IMPORT_KEYWORD &&
             builder.lookAhead(1) != JSTokenTypes.LPAR &&
             builder.lookAhead(1) != JSTokenTypes.DOT) {
      parseES6ImportStatement();
    }
    else if (acceptES6ExportImports && tokenType == JSTokenTypes.EXPORT_KEYWORD && tryParseES6ExportStatement()) {
      return;
    }
    else {
      doParseStatement(true);
    }
  }

  /**
   * Hook for subclasses; the base parser accepts ES6 import/export only when isJavaScript() holds.
   */
  protected boolean isAcceptES6ExportImports() {
    return isJavaScript();
  }

  /**
   * Used for each member of a PACKAGE_OR_CLASS_BODY; passing true lets attributes followed by "{"
   * reuse package-body parsing instead of the statement-by-statement conditional-compile loop.
   */
  private void parsePackageBodyStatement() {
    doParseStatement(true);
  }

  /**
   * Entry for nested statement positions such as loop bodies, case clauses and labels;
   * canHaveClasses is false here.
   */
  public void parseStatement() {
    doParseStatement(false);
  }

  /**
   * Keyword statements are tried first, then attribute-led declarations, then namespace, function
   * declaration, label and expression statement. A null token (end of input) reports an error
   * without consuming anything. Every path that falls to the end reports an error and skips one
   * token.
   */
  protected void doParseStatement(boolean canHaveClasses) {
    IElementType firstToken = builder.getTokenType();
    if (firstToken == null) {
      builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
      return;
    }
    if (firstToken == JSTokenTypes.LBRACE) {
      parseBlock();
      return;
    }
    if (firstToken == JSTokenTypes.SEMICOLON) {
      parseEmptyStatement();
      return;
    }
    if (firstToken == JSTokenTypes.IF_KEYWORD) {
      parseIfStatement();
      return;
    }
    if (firstToken == JSTokenTypes.DO_KEYWORD || firstToken == JSTokenTypes.WHILE_KEYWORD || firstToken == JSTokenTypes.FOR_KEYWORD) {
      parseIterationStatement();
      return;
    }
    if (firstToken == JSTokenTypes.CONTINUE_KEYWORD) {
      parseContinueStatement();
      return;
    }
    if (firstToken == JSTokenTypes.BREAK_KEYWORD) {
      parseBreakStatement();
      return;
    }
    if (firstToken == JSTokenTypes.RETURN_KEYWORD) {
      parseReturnStatement();
      return;
    }
    if (firstToken == JSTokenTypes.WITH_KEYWORD) {
      parseWithStatement();
      return;
    }
    if (firstToken == JSTokenTypes.YIELD_KEYWORD) {
      parseExpressionStatement();
      return;
    }
    if (firstToken == JSTokenTypes.SWITCH_KEYWORD) {
      parseSwitchStatement();
      return;
    }
    if (firstToken == JSTokenTypes.THROW_KEYWORD) {
      parseThrowStatement();
      return;
    }
    if (firstToken == JSTokenTypes.TRY_KEYWORD) {
      parseTryStatement();
      return;
    }
    if (firstToken == JSTokenTypes.INCLUDE_KEYWORD) {
      parseIncludeDirective();
      return;
    }
    // The marker spans the keyword and its optional semicolon; without a semicolon a line break is
    // required.
    if (firstToken == JSTokenTypes.DEBUGGER_KEYWORD) {
      PsiBuilder.Marker stmt = builder.mark();
      builder.advanceLexer();
      forceCheckForSemicolon();
      stmt.done(JSElementTypes.DEBUGGER_STATEMENT);
      return;
    }

    final FunctionParser<? extends JavaScriptParser> functionParser = myJavaScriptParser.getFunctionParser();
    // Declaration branch: an identifier or modifier may start an attribute list, as may "["
    // (metadata) in ECMAL4 and "@" when decorators are supported. The marker is opened before the
    // attributes so the eventual declaration element covers them.
    if (JSTokenTypes.IDENTIFIER == firstToken ||
        isModifier(firstToken) ||
        (JSTokenTypes.LBRACKET == firstToken && isECMAL4()) ||
        (JSTokenTypes.AT == firstToken && functionParser.hasSupportDecorators())
      ) {
      PsiBuilder.Marker marker = builder.mark();
      // Saved here and written back in the finally block, so whatever the nested parsing stores
      // under this key is undone on every exit path, including the early returns.
      String methodEmptiness = builder.getUserData(FunctionParser.methodsEmptinessKey);
      // When no attribute list can be parsed, the marker is rolled back and control goes on to the
      // generic checks below from the first token.
      if (functionParser.parseAttributesList()) {
        try {
          // Attributes at end of input have nothing to own them, so the marker is dropped.
          if (builder.eof()) {
            marker.drop();
            return;
          }

          IElementType tokenType = builder.getTokenType();

          if (tokenType == JSTokenTypes.FUNCTION_KEYWORD) {
            functionParser.parseFunctionNoMarker(FunctionParser.Context.SOURCE_ELEMENT, marker);
            return;
          }
          // Attributes followed by "export default" become part of the EXPORT_DEFAULT_ASSIGNMENT
          // element, because the same marker is passed on.
          if (isExportDefault()) {
            parseES6ExportDefaultAssignmentNoMarker(marker);
            return;
          }
          if (JSTokenTypes.VAR_MODIFIERS.contains(tokenType)) {
            parseVarStatementNoMarker(false, marker);
            return;
          }
          // If parseNamespaceNoMarker fails it rolls the marker back to the statement start; one
          // token is then skipped and the generic checks below continue from the new position.
          if (tokenType == JSTokenTypes.NAMESPACE_KEYWORD && isECMAL4()) {
            if (parseNamespaceNoMarker(marker)) {
              return;
            }
            else {
              builder.advanceLexer();
            }
          }
          else {
            // Dialect subclasses get the first chance after the attributes; the base hook always
            // declines.
            if (parseDialectSpecificSourceElements(marker)) return;
            if (tokenType == JSTokenTypes.CLASS_KEYWORD ||
                tokenType == JSTokenTypes.INTERFACE_KEYWORD
              ) {
              parseClassOrInterfaceNoMarker(marker);
              return;
            }
            if (tokenType == JSTokenTypes.DECORATOR_KEYWORD && builder.lookAhead(1) == JSTokenTypes.AT) {
              parseES6DecoratorDeclaration(marker);
              return;
            }
            // Attributes followed by "{" form a CONDITIONAL_COMPILE_BLOCK_STATEMENT. In statement
            // context its contents are parsed one statement at a time up to "}", and end of input
            // closes it with an error. In source context it is parsed as a package body, which
            // allows declarations.
            if (tokenType == JSTokenTypes.LBRACE) {
              if (!canHaveClasses) {
                builder.advanceLexer();
                while (builder.getTokenType() != JSTokenTypes.RBRACE) {
                  if (builder.eof()) {
                    builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
                    marker.done(ActionScriptElementTypes.CONDITIONAL_COMPILE_BLOCK_STATEMENT);
                    return;
                  }
                  parseStatement();
                }
                builder.advanceLexer();
              }
              else {
                parseBlockOrFunctionBody(BlockType.PACKAGE_OR_CLASS_BODY);
              }
              marker.done(ActionScriptElementTypes.CONDITIONAL_COMPILE_BLOCK_STATEMENT);
              return;
            }
            // Cleared so that the expression statement parsed on the "::" path below runs without
            // the saved methods-emptiness value; the finally block restores it.
            builder.putUserData(FunctionParser.methodsEmptinessKey, null);

            // When the statement began with an identifier, the "attributes" were really the start
            // of a label or expression, so everything is rolled back and reread below. When it
            // began with a modifier, "[" or "@" and no "::" follows, a declaration was required:
            // an error is reported and parsing goes on from the current token.
            if (isIdentifierToken(firstToken)) {
              marker.rollbackTo();
            } else {
              if (JSTokenTypes.COLON_COLON != builder.getTokenType()) {
                builder.error(JSBundle.message("javascript.parser.message.expected.declaration"));
                marker.drop();
              } else {
                // A "::" after the first token marks a qualified name, so the tokens are reread as
                // an expression statement.
                marker.rollbackTo();
                if (parseExpressionStatement()) return;
              }
            }
          }
        } finally {
          builder.putUserData(FunctionParser.methodsEmptinessKey, methodEmptiness);
        }
      }
      else {
        marker.rollbackTo();
      }
    }
    else {
      // Declarations without attributes still get an attribute-list child: startAttributeListOwner
      // inserts an empty one, so the tree has the same shape as with attributes.
      if (firstToken == JSTokenTypes.CLASS_KEYWORD || firstToken == JSTokenTypes.INTERFACE_KEYWORD) {
        PsiBuilder.Marker marker = startAttributeListOwner();
        parseClassOrInterfaceNoMarker(marker);
        return;
      }
      if (firstToken == JSTokenTypes.DECORATOR_KEYWORD && builder.lookAhead(1) == JSTokenTypes.AT) {
        PsiBuilder.Marker marker = startAttributeListOwner();
        parseES6DecoratorDeclaration(marker);
        return;
      }
      // "let" directly followed by "(" is a let block, e.g. "let (a = 1) { ... }", not a let
      // declaration.
      if (firstToken == JSTokenTypes.LET_KEYWORD && builder.lookAhead(1) == JSTokenTypes.LPAR) {
        parseLetBlock();
        return;
      }
      if (JSTokenTypes.VAR_MODIFIERS.contains(firstToken)) {
        PsiBuilder.Marker marker = startAttributeListOwner();
        parseVarStatementNoMarker(false, marker);
        return;
      }
      // In ECMAL4 a bare function keyword is parsed as a source element owning an empty attribute
      // list.
      if (firstToken == JSTokenTypes.FUNCTION_KEYWORD && isECMAL4()) {
        PsiBuilder.Marker marker = startAttributeListOwner();
        functionParser.parseFunctionNoMarker(FunctionParser.Context.SOURCE_ELEMENT, marker);
        return;
      }
      if (firstToken == JSTokenTypes.NAMESPACE_KEYWORD && isECMAL4()) {
        PsiBuilder.Marker marker = startAttributeListOwner();
        // On failure the owner marker is rolled back, which also discards its empty attribute
        // list, and the checks below run again from the namespace keyword.
        if (parseNamespaceNoMarker(marker)) return;
      }
    }

    if (firstToken == JSTokenTypes.NAMESPACE_KEYWORD && isECMAL4()) {
      if (parseNamespaceNoMarker(builder.mark())) return;
    }
    if (functionParser.isFunctionDeclarationStart()) {
      functionParser.parseFunctionDeclaration();
      return;
    }
    // Label detection needs two tokens: the identifier is consumed, and if ":" follows the
    // statement after it is wrapped, e.g. "outer: for (...) ...". Otherwise the rollback lets
    // expression parsing reread the identifier.
    if (isIdentifierToken(firstToken)) {
      PsiBuilder.Marker labeledStatement = builder.mark();
      builder.advanceLexer();

      if (builder.getTokenType()  == JSTokenTypes.COLON) {
        builder.advanceLexer();
        parseStatement();
        labeledStatement.done(JSElementTypes.LABELED_STATEMENT);
        return;
      }
      labeledStatement.rollbackTo();
    }

    // A statement starting with "{" or "function" is never taken as an expression statement, as
    // the ECMAScript grammar requires.
    if (firstToken != JSTokenTypes.LBRACE && firstToken != JSTokenTypes.FUNCTION_KEYWORD && parseExpressionStatement()) return;

    // Skipping one token ensures that loops which call this repeatedly, such as case clauses and
    // package bodies, always move forward.
    builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
    builder.advanceLexer();
  }



  /**
   * Hook for dialects with a different modifier set; the base uses JSTokenTypes.MODIFIERS.
   */
  protected boolean isModifier(final IElementType token) {
    return JSTokenTypes.MODIFIERS.contains(token);
  }

  /**
   * Looks two tokens ahead without consuming anything.
   */
  public boolean isExportDefault() {
    return builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD && builder.lookAhead(1) == JSTokenTypes.DEFAULT_KEYWORD;
  }

  /**
   * Tokens that can start an exported declaration after "export": the var modifiers plus function,
   * class, async, type and opaque.
   */
  protected static final TokenSet EXPORTABLE_ELEMENTS_KEYWORDS =
    TokenSet.orSet(JSTokenTypes.VAR_MODIFIERS,
                   TokenSet.create(JSTokenTypes.FUNCTION_KEYWORD, JSTokenTypes.CLASS_KEYWORD, JSTokenTypes.ASYNC_KEYWORD,
                                   JSTokenTypes.TYPE_KEYWORD, JSTokenTypes.OPAQUE_KEYWORD));


  /**
   * @return true if source elements was parsed by this parser. In that case all the markers should be processed and checked
   */
  protected boolean parseDialectSpecificSourceElements(final PsiBuilder.Marker marker) {
    // The base grammar has no dialect-specific source elements.
    return false;
  }

  /**
   * Must be called on the class keyword; the caller owns block, which this method either closes or
   * drops. Outside JS and TS a name must follow the keyword, or the keyword is skipped with an
   * error. A missing name is accepted when mayOmitName is set (e.g. "export default class {}").
   * Otherwise parsing continues only if "extends" or "{" comes next. Members are then parsed one
   * at a time until "}", and end of input stops with an error.
   */
  public void parseClassNoMarker(final PsiBuilder.Marker block, final boolean mayOmitName, final boolean isExpression) {
    if (!isJSorTS() && !isIdentifierToken(builder.lookAhead(1))) {
      block.drop();
      builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
      builder.advanceLexer();
      return;
    }
    LOG.assertTrue(JSTokenTypes.CLASS_KEYWORD == builder.getTokenType());

    builder.advanceLexer();

    IElementType classStartToken = builder.getTokenType();

    if (isPossibleClassName(classStartToken, mayOmitName)) {
      // The class name is stored as a REFERENCE_EXPRESSION element of one token.
      myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
    } else if (!mayOmitName) {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      if (!canProceedClassParsing(classStartToken)) {
        block.drop();
        return;
      }
    }

    // Type parameters are tried before the heritage clauses, so "class A<T> extends B<T>" reads in
    // source order.
    myJavaScriptParser.getTypeParser().tryParseTypeParameterList();

    parseReferencesList();

    if (builder.getTokenType() == JSTokenTypes.LBRACE) {
      builder.advanceLexer();

      while(builder.getTokenType() != JSTokenTypes.RBRACE) {
        if (builder.eof()) {
          builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
          break;
        }

        parseClassMember();
      }

      // Consumes the closing "}", or is reached after the end-of-input break.
      builder.advanceLexer();
    } else {
      builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
    }

    // isExpression selects the class-expression type (used for export default); the left binder
    // pulls a preceding doc comment into the class element.
    block.done(isExpression ? getClassExpressionElementType() : getClassElementType());
    block.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  /**
   * A nameless class can still be parsed when "extends" or the body follows.
   */
  public boolean canProceedClassParsing(final IElementType elementType) {
    return elementType == JSTokenTypes.EXTENDS_KEYWORD || elementType == JSTokenTypes.LBRACE;
  }

  /**
   * The base ignores mayOmitName and accepts any identifier token.
   */
  protected boolean isPossibleClassName(final IElementType firstElement, boolean mayOmitName) {
    return isIdentifierToken(firstElement);
  }

  /**
   * Only the order "extends" then "implements" is recognized; each clause is optional.
   */
  protected void parseReferencesList() {
    if (builder.getTokenType() == JSTokenTypes.EXTENDS_KEYWORD) {
      parseReferenceList(getClassExtendListElementType());
    }
    if (builder.getTokenType() == JSTokenTypes.IMPLEMENTS_KEYWORD) {
      parseReferenceList(JSStubElementTypes.IMPLEMENTS_LIST);
    }
  }

  protected IElementType getClassElementType() {
    return ES6ElementTypes.CLASS;
  }

  protected IElementType getClassExpressionElementType() {
    return ES6ElementTypes.CLASS_EXPRESSION;
  }

  protected IElementType getClassExtendListElementType() {
    return JSStubElementTypes.ES6_EXTENDS_LIST;
  }

  /**
   * Members are parsed by a new ES6Parser over the same builder, so the base uses ES6 member
   * grammar whatever dialect this parser handles.
   */
  protected void parseClassMember() {
    final ES6Parser es6Parser = new ES6Parser(builder);
    es6Parser.getStatementParser().parseClassMember();
  }

  /**
   * The outer marker opens first and an empty attribute-list marker is completed right away as its
   * first child; the caller must complete or drop the returned marker.
   */
  protected PsiBuilder.Marker startAttributeListOwner() {
    final PsiBuilder.Marker marker = builder.mark();
    final PsiBuilder.Marker attrList = builder.mark();
    attrList.done(myJavaScriptParser.getFunctionParser().getAttributeListElementType());
    return marker;
  }

  /**
   * Returns false and produces no element when no expression can be parsed; on success the
   * statement ends with a semicolon or a line break, and a preceding doc comment is bound to it.
   */
  protected boolean parseExpressionStatement() {
    PsiBuilder.Marker exprStatement = builder.mark();

    if (myJavaScriptParser.getExpressionParser().parseExpressionOptional()) {
      forceCheckForSemicolon();
      exprStatement.done(JSElementTypes.EXPRESSION_STATEMENT);
      exprStatement.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
      return true;
    }
    else {
      exprStatement.drop();
      return false;
    }
  }

  /**
   * Parses "let (declarations) { block }" as one LET_STATEMENT; the two assertions describe the
   * only way doParseStatement calls it.
   */
  private void parseLetBlock() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.LET_KEYWORD);
    PsiBuilder.Marker marker = builder.mark();
    builder.advanceLexer();
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.LPAR);
    parseLetDeclarations();
    parseBlock();
    marker.done(JSElementTypes.LET_STATEMENT);
  }

  /**
   * Parses a parenthesized, comma-separated list of assignment expressions. Returns false if "("
   * is missing, any expression fails or ")" is missing. For "(a = 1, b = 2)": a = 1 is parsed, the
   * comma consumed, b = 2 parsed, then ")" ends the loop and is matched, giving true. A trailing
   * comma before ")" makes the next expression fail, so the result is false.
   */
  boolean parseLetDeclarations() {
    boolean result = true;

    if (builder.getTokenType() != JSTokenTypes.LPAR) {
      builder.error(JSBundle.message("javascript.parser.message.expected.lparen"));
      return false;
    }

    builder.advanceLexer();

    // The assignment inside the condition is deliberate: result records whether the first
    // expression parsed and is updated by each later one.
    if (result = myJavaScriptParser.getExpressionParser().parseAssignmentExpression(true)) {
      do {
        if (builder.getTokenType() == JSTokenTypes.COMMA) builder.advanceLexer();
        else break;
      }while ((result = myJavaScriptParser.getExpressionParser().parseAssignmentExpression(true)));
    }

    return checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen") && result;
  }

  /**
   * Parses "namespace N;", "namespace N = public;" or "namespace N = <string or identifier
   * expression>;". If no identifier follows the keyword, the marker is rolled back, which also
   * un-consumes the keyword, and false is returned. The semicolon is optional and never reported.
   */
  private boolean parseNamespaceNoMarker(@NotNull PsiBuilder.Marker useNSStatement) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.NAMESPACE_KEYWORD);
    builder.advanceLexer();
    if (!JSKeywordSets.IDENTIFIER_TOKENS_SET.contains(builder.getTokenType())) {
      useNSStatement.rollbackTo();
      return false;
    }
    myJavaScriptParser.getExpressionParser().parseQualifiedTypeName();

    if (builder.getTokenType() == JSTokenTypes.EQ) {
      builder.advanceLexer();
      final IElementType tokenType = builder.getTokenType();
      if (tokenType == JSTokenTypes.PUBLIC_KEYWORD) {
        builder.advanceLexer();
      } else if (tokenType != JSTokenTypes.STRING_LITERAL && tokenType != JSTokenTypes.IDENTIFIER) {
        builder.error(JSBundle.message("javascript.parser.message.expected.string.literal"));
      } else {
        myJavaScriptParser.getExpressionParser().parseExpression();
      }
    }

    checkForSemicolon();
    useNSStatement.done(JSStubElementTypes.NAMESPACE_DECLARATION);
    useNSStatement.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
    return true;
  }

  /**
   * An "include" directive expects a string literal; a missing literal is reported by checkMatches
   * and the semicolon is optional.
   */
  public void parseIncludeDirective() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.INCLUDE_KEYWORD);

    PsiBuilder.Marker useNSStatement = builder.mark();
    builder.advanceLexer();
    checkMatches(builder, JSTokenTypes.STRING_LITERAL, "javascript.parser.message.expected.string.literal");
    checkForSemicolon();
    useNSStatement.done(JSStubElementTypes.INCLUDE_DIRECTIVE);
  }

  /**
   * The caller guarantees the current token is class or interface.
   */
  protected void parseClassOrInterfaceNoMarker(@NotNull final PsiBuilder.Marker clazz) {
    if (builder.getTokenType() == JSTokenTypes.CLASS_KEYWORD) {
      parseClassNoMarker(clazz, false, false);
    }
    else {
      assert builder.getTokenType() == JSTokenTypes.INTERFACE_KEYWORD;
      parseInterfaceNoMarker(clazz);
    }
  }

  /**
   * The base dialect has no "decorator @..." declarations: the marker is dropped, an error
   * reported and the keyword skipped.
   */
  protected void parseES6DecoratorDeclaration(@NotNull final PsiBuilder.Marker decoratorMark) {
    decoratorMark.drop();
    builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
    builder.advanceLexer();
  }

  /**
   * The base dialect has no interface declarations, so the marker is dropped and the tokens are
   * tried as an expression statement, with a one-token skip if that fails.
   */
  protected void parseInterfaceNoMarker(@NotNull final PsiBuilder.Marker clazz) {
    clazz.drop();
    if (!parseExpressionStatement()) {
      builder.error(JSBundle.message("javascript.parser.message.expected.statement"));
      builder.advanceLexer();
    }
  }

  /**
   * Consumes the introducing keyword (extends or implements), then a comma-separated list of
   * qualified type names, each wrapped as EXTENDS_LIST_MEMBER. A comma followed by a
   * non-identifier reports an error and ends the list. The list element is closed with doneToken
   * even when no member parsed.
   */
  public void parseReferenceList(IElementType doneToken) {
    final PsiBuilder.Marker referenceList = builder.mark();
    builder.advanceLexer();
    if (parseReferenceListMember()) {
      while(true) {
        if (builder.getTokenType() != JSTokenTypes.COMMA) {
          break;
        }
        builder.advanceLexer();
        if (!isIdentifierToken(builder.getTokenType())) {
          builder.error(JSBundle.message("javascript.parser.message.expected.type.name"));
          break;
        }

        if (!parseReferenceListMember()) {
          break;
        }
      }
    } else {
      builder.error(JSBundle.message("javascript.parser.message.expected.type.name"));
    }

    referenceList.done(doneToken);
  }

  /**
   * The marker is dropped on failure, so no empty member element is produced.
   */
  protected boolean parseReferenceListMember() {
    final PsiBuilder.Marker startRefMember = builder.mark();
    boolean result = myJavaScriptParser.getExpressionParser().parseQualifiedTypeName();
    if (result) startRefMember.done(JSStubElementTypes.EXTENDS_LIST_MEMBER);
    else startRefMember.drop();
    return result;
  }

  /**
   * Accepts any number of catch clauses and an optional finally block; a try with neither is not
   * reported here.
   */
  private void parseTryStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.TRY_KEYWORD);

    PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer();

    parseBlock();

    while (builder.getTokenType() == JSTokenTypes.CATCH_KEYWORD) {
      parseCatchBlock();
    }

    if (builder.getTokenType() == JSTokenTypes.FINALLY_KEYWORD) {
      builder.advanceLexer();
      parseBlock();
    }
    statement.done(JSElementTypes.TRY_STATEMENT);
  }

  /**
   * The parenthesized parameter is optional, so "catch {" is accepted. The parameter is a
   * destructuring pattern, or an identifier with an optional type annotation. Without a type, the
   * conditional form "catch (e if e instanceof T)" is also parsed, and the token after "if" must
   * have the same token type as the parameter.
   */
  private void parseCatchBlock() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.CATCH_KEYWORD);

    PsiBuilder.Marker block = builder.mark();
    builder.advanceLexer();

    if (builder.getTokenType() == JSTokenTypes.LPAR) {
      builder.advanceLexer();

      final IElementType identifierType = builder.getTokenType();
      final IElementType parameterElementType = myJavaScriptParser.getFunctionParser().getParameterType();
      if (myJavaScriptParser.getFunctionParser().willParseDestructuringAssignment()) {
        myJavaScriptParser.getExpressionParser().parseDestructuringElement(parameterElementType, false, false);
      } else if (isIdentifierToken(identifierType)) {
        PsiBuilder.Marker param = builder.mark();
        builder.advanceLexer();

        // tryParseType returning false means no annotation was present, which is the only case
        // where the "if" condition is accepted.
        if (!myJavaScriptParser.getTypeParser().tryParseType() && builder.getTokenType() == JSTokenTypes.IF_KEYWORD) {
          builder.advanceLexer();
          checkMatches(builder, identifierType, "javascript.parser.message.expected.identifier");
          checkMatches(builder, JSTokenTypes.INSTANCEOF_KEYWORD, "javascript.parser.message.expected.instanceof");
          checkMatches(builder, JSTokenTypes.IDENTIFIER, "javascript.parser.message.expected.identifier");
        }

        param.done(parameterElementType);
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.parameter.name"));
      }
      checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    }

    parseBlock();

    block.done(JSElementTypes.CATCH_BLOCK);
  }

  /**
   * A line break right after "throw" is reported and no expression is parsed; the statement
   * element holds only the keyword.
   */
  private void parseThrowStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.THROW_KEYWORD);

    PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer();
    if (!hasSemanticLinefeedBefore(builder)) {
      myJavaScriptParser.getExpressionParser().parseExpression();
      checkForSemicolon();
    } else {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
    }
    statement.done(JSElementTypes.THROW_STATEMENT);
  }

  /**
   * Parses the discriminant in parentheses, then clauses until "}". At end of input the statement
   * is closed with an error. The closing "}" is consumed only when the opening "{" was matched, so
   * without "{" the "}" is left for the enclosing block.
   */
  private void parseSwitchStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.SWITCH_KEYWORD);
    PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer();
    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");
    myJavaScriptParser.getExpressionParser().parseExpression();
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");

    boolean hadLBrace = checkMatches(builder, JSTokenTypes.LBRACE, "javascript.parser.message.expected.lbrace");

    while (builder.getTokenType() != JSTokenTypes.RBRACE) {
      if (builder.eof()) {
        builder.error(JSBundle.message("javascript.parser.message.unexpected.end.of.file"));
        statement.done(JSElementTypes.SWITCH_STATEMENT);
        return;
      }
      parseCaseOrDefaultClause();
    }

    if (hadLBrace) builder.advanceLexer();
    statement.done(JSElementTypes.SWITCH_STATEMENT);
  }

  /**
   * A token other than case or default is reported but still consumed as the clause start, so the
   * switch loop moves forward each time. Only "case" parses an expression; both then need ":".
   * Statements follow until the next case, default, "}" or end of input (null token).
   */
  private void parseCaseOrDefaultClause() {
    IElementType firstToken = builder.getTokenType();
    PsiBuilder.Marker clause = builder.mark();

    if (firstToken != JSTokenTypes.CASE_KEYWORD && firstToken != JSTokenTypes.DEFAULT_KEYWORD) {
      builder.error(JSBundle.message("javascript.parser.message.expected.catch.or.default"));
    }

    builder.advanceLexer();

    if (firstToken == JSTokenTypes.CASE_KEYWORD) {
      myJavaScriptParser.getExpressionParser().parseExpression();
    }

    checkMatches(builder, JSTokenTypes.COLON, "javascript.parser.message.expected.colon");

    while(true) {
      IElementType token = builder.getTokenType();
      if (token == null ||
          token == JSTokenTypes.CASE_KEYWORD ||
          token == JSTokenTypes.DEFAULT_KEYWORD ||
          token == JSTokenTypes.RBRACE) {
        break;
      }
      parseStatement();
    }

    clause.done(JSElementTypes.CASE_CLAUSE);
  }

  /**
   * Parses "with (expression) statement"; missing parentheses are reported but parsing continues.
   */
  private void parseWithStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.WITH_KEYWORD);

    PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer();

    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");
    myJavaScriptParser.getExpressionParser().parseExpression();
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");

    parseStatement();

    statement.done(JSElementTypes.WITH_STATEMENT);
  }

  /**
   * By the semicolon-insertion rule, a line break right after "return" ends the statement:
   * "return\nx" yields an empty return followed by a separate statement x.
   */
  private void parseReturnStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.RETURN_KEYWORD);

    PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer();
    boolean hasNewLine = hasSemanticLinefeedBefore(builder);

    if (!hasNewLine) {
      myJavaScriptParser.getExpressionParser().parseExpressionOptional();
    }

    forceCheckForSemicolon();
    statement.done(JSStubElementTypes.RETURN_STATEMENT);
  }

  private void parseBreakStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.BREAK_KEYWORD);
    parseBreakAndContinue(JSElementTypes.BREAK_STATEMENT);
  }

  private void parseContinueStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.CONTINUE_KEYWORD);
    parseBreakAndContinue(JSElementTypes.CONTINUE_STATEMENT);
  }

  /**
   * An optional label is consumed only when it is an identifier on the same line as the keyword.
   */
  private void parseBreakAndContinue(@NotNull IElementType elementType) {
    PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer();
    if (!hasSemanticLinefeedBefore(builder) && isIdentifierToken(builder.getTokenType())) {
      builder.advanceLexer();
    }

    forceCheckForSemicolon();
    statement.done(elementType);
  }

  /**
   * doParseStatement calls this only for do, while or for, so the error branch is not reached from
   * there.
   */
  private void parseIterationStatement() {
    IElementType tokenType = builder.getTokenType();

    if (tokenType == JSTokenTypes.DO_KEYWORD) {
      parseDoWhileStatement();
    } else if (tokenType == JSTokenTypes.WHILE_KEYWORD) {
      parseWhileStatement();
    } else if (tokenType == JSTokenTypes.FOR_KEYWORD) {
      parseForStatement();
    } else {
      LOG.error("Unknown iteration statement");
    }
  }

  /**
   * For-of loops are also marked FOR_IN_STATEMENT, because the header reports both in and of as
   * true.
   */
  private void parseForStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.FOR_KEYWORD);
    PsiBuilder.Marker statement = builder.mark();

    boolean forin = parseForLoopHeader();

    parseStatement();
    statement.done(forin ? JSElementTypes.FOR_IN_STATEMENT : JSElementTypes.FOR_STATEMENT);
  }

  /**
   * Consumes "for" and an optional "each" (for each (x in y)), then parses the parenthesized
   * header; returns true for the in/of form.
   */
  public boolean parseForLoopHeader() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.FOR_KEYWORD);
    builder.advanceLexer();

    boolean hasEach = builder.getTokenType() == JSTokenTypes.EACH_KEYWORD;
    if (hasEach) builder.advanceLexer();

    return parseForLoopHeaderCondition();
  }

  /**
   * The initializer is a var declaration parsed with for-context rules (no semicolon check, no
   * "in" inside initializers) or an optional expression. Then ";" selects the three-part form,
   * where condition and update are both optional, and "in"/"of" selects iteration, which needs a
   * non-empty left side. For "for (;;)", empty is true, the condition is absent, the second ";" is
   * consumed, the update is absent, and false is returned.
   */
  protected boolean parseForLoopHeaderCondition() {
    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");

    boolean empty;

    if (JSTokenTypes.VAR_MODIFIERS.contains(builder.getTokenType())) {
      parseVarStatementNoMarker(true, startAttributeListOwner());
      empty = false;
    }
    else {
      empty = !myJavaScriptParser.getExpressionParser().parseExpressionOptional(false, false);
    }

    boolean forInOrOf = false;
    if (builder.getTokenType() == JSTokenTypes.SEMICOLON) {
      builder.advanceLexer();
      myJavaScriptParser.getExpressionParser().parseExpressionOptional();
      if (builder.getTokenType() == JSTokenTypes.SEMICOLON) {
        builder.advanceLexer();
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.semicolon"));
      }
      myJavaScriptParser.getExpressionParser().parseExpressionOptional();
    }
    else if (builder.getTokenType() == JSTokenTypes.IN_KEYWORD ||
             builder.getTokenType() == JSTokenTypes.OF_KEYWORD
      ) {
      // For "for (in x)" the empty left side is reported, but the loop is still parsed as a
      // for-in.
      forInOrOf = true;
      if (empty) {
        builder.error(
          JSBundle.message("javascript.parser.message.expected.forloop.left.hand.side.expression.or.variable.declaration")
        );
      }
      builder.advanceLexer();
      myJavaScriptParser.getExpressionParser().parseExpression();
    }
    else {
      builder.error(JSBundle.message("javascript.parser.message.expected.forloop.in.or.semicolon"));
    }
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    return forInOrOf;
  }

  /**
   * Parses "while (condition) statement"; the body is parsed as a nested statement.
   */
  private void parseWhileStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.WHILE_KEYWORD);

    PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer();
    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");
    myJavaScriptParser.getExpressionParser().parseExpression();
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
    parseStatement();
    statement.done(JSElementTypes.WHILE_STATEMENT);
  }

  /**
   * The semicolon after "while (...)" is optional and its absence is never reported, unlike most
   * statements here.
   */
  private void parseDoWhileStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.DO_KEYWORD);

    PsiBuilder.Marker statement = builder.mark();

    builder.advanceLexer();
    parseStatement();

    checkMatches(builder, JSTokenTypes.WHILE_KEYWORD, "javascript.parser.message.expected.while.keyword");
    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");
    myJavaScriptParser.getExpressionParser().parseExpression();
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");

    checkForSemicolon();
    statement.done(JSElementTypes.DOWHILE_STATEMENT);
  }

  /**
   * Parses an else-if chain with a loop rather than recursion: each "if" marker followed by "else
   * if" stays open in ifMarkers and the loop parses the next if. For "if (a) x; else if (b) y;
   * else z;", m1 is stored, m2 parses b, y and the final else, then m2 is closed first and m1
   * afterwards, so IF(m1) contains IF(m2).
   */
  private void parseIfStatement() {
    List<PsiBuilder.Marker> ifMarkers = null;
    PsiBuilder.Marker ifMarker;

    while(true) {
      LOG.assertTrue(builder.getTokenType() == JSTokenTypes.IF_KEYWORD);

      ifMarker = builder.mark();
      parseIfStatementHeader();
      parseStatement();

      if (builder.getTokenType() != JSTokenTypes.ELSE_KEYWORD) {
        break;
      }

      builder.advanceLexer();
      if (builder.getTokenType() != JSTokenTypes.IF_KEYWORD) {
        parseStatement(); // parse else statement
        break;
      }

      if (ifMarkers == null) {
        ifMarkers = new ArrayList<>();
      }
      // beyond the depth limit nested else-if markers are not kept to bound the tree depth
      if (ifMarkers.size() < MAX_TREE_DEPTH) {
        ifMarkers.add(ifMarker);
        continue;
      }
      // The dropped if's tokens stay inside the innermost marker that is still open, so the chain
      // loses one IF level but not its contents.
      ifMarker.drop();
    }
    ifMarker.done(JSElementTypes.IF_STATEMENT);
    if (ifMarkers != null) {
      // Markers are closed from innermost to outermost, so the nesting stays proper.
      for (int i = ifMarkers.size() - 1; i >= 0; i--) {
        ifMarkers.get(i).done(JSElementTypes.IF_STATEMENT);
      }
    }
  }

  /**
   * Consumes "if" and the parenthesized condition. Any run of "||" or "==" tokens left after the
   * condition is consumed before ")" is matched.
   */
  public void parseIfStatementHeader() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.IF_KEYWORD);

    builder.advanceLexer();
    checkMatches(builder, JSTokenTypes.LPAR, "javascript.parser.message.expected.lparen");
    myJavaScriptParser.getExpressionParser().parseExpression();
    while(builder.getTokenType() == JSTokenTypes.OROR || builder.getTokenType() == JSTokenTypes.EQEQ ) builder.advanceLexer();
    checkMatches(builder, JSTokenTypes.RPAR, "javascript.parser.message.expected.rparen");
  }

  /**
   * A lone ";" becomes an EMPTY_STATEMENT.
   */
  protected void parseEmptyStatement() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.SEMICOLON);
    PsiBuilder.Marker statement = builder.mark();
    builder.advanceLexer();
    statement.done(JSElementTypes.EMPTY_STATEMENT);
  }

  /**
   * The caller supplies the marker, which may already cover attributes or an empty attribute list.
   * In for-header context no semicolon is checked, because the header itself continues with ";",
   * in or of.
   */
  protected void parseVarStatementNoMarker(boolean inForInitializationContext, @NotNull PsiBuilder.Marker var) {
    IElementType declType = builder.getTokenType();
    LOG.assertTrue(JSTokenTypes.VAR_MODIFIERS.contains(declType));

    if (builder.getUserData(withinInterfaceKey) != null) builder.error(JSBundle.message("interface.should.have.no.variable.declarations"));

    builder.advanceLexer();
    parseVarList(inForInitializationContext);
    if (!inForInitializationContext) forceCheckForSemicolon();
    var.done(JSStubElementTypes.VAR_STATEMENT);
    var.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  /**
   * The do-while repeats only when the current token is a comma, so checkMatches always finds one
   * on later passes.
   */
  protected void parseVarList(boolean inForInitializationContext) {
    boolean first = true;

    do {
      if (first) {
        first = false;
      } else {
        checkMatches(builder, JSTokenTypes.COMMA, "javascript.parser.message.expected.comma");
      }

      // allowIn is false in a for header, so in "for (var x = y in z)" the initializer stops
      // before "in".
      parseVarDeclaration(!inForInitializationContext);
    } while (builder.getTokenType() == JSTokenTypes.COMMA);
  }

  /**
   * Consumes a semicolon if present and never reports an error; callers decide whether its absence
   * matters.
   */
  public boolean checkForSemicolon() {
    final IElementType tokenType = builder.getTokenType();

    if (tokenType == JSTokenTypes.SEMICOLON) {
      builder.advanceLexer();
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Reports an error only when there is neither a semicolon nor a line break before the current
   * token, which follows the semicolon-insertion rule.
   */
  public void forceCheckForSemicolon() {
    if (!checkForSemicolon() && !hasSemanticLinefeedBefore(builder)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.newline.or.semicolon"));
    }
  }

  /**
   * A destructuring pattern is handed to the expression parser with the variable element type.
   * Otherwise the declaration is a name, an optional type annotation and an optional initializer.
   * When the name is missing, no VARIABLE element is produced.
   */
  public void parseVarDeclaration(boolean allowIn) {
    if (myJavaScriptParser.getFunctionParser().willParseDestructuringAssignment()) {
      myJavaScriptParser.getExpressionParser().parseDestructuringElement(getVariableElementType(), true, false);
      return;
    }
    PsiBuilder.Marker varMarker = builder.mark();
    if (!parseVarName(varMarker)) return;

    myJavaScriptParser.getTypeParser().tryParseType();

    if (builder.getTokenType() == JSTokenTypes.EQ) {
      parseVariableInitializer(allowIn);
    }

    varMarker.done(getVariableElementType());
    varMarker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  public IElementType getVariableElementType() {
    return JSStubElementTypes.VARIABLE;
  }

  /**
   * On a non-identifier the offending token is consumed and the marker dropped, so the variable is
   * skipped with an error.
   */
  protected boolean parseVarName(PsiBuilder.Marker varMarker) {

    if (!isIdentifierToken(builder.getTokenType())) {
        builder.error(JSBundle.message("javascript.parser.message.expected.variable.name"));
        builder.advanceLexer();
        varMarker.drop();
        return false;
    }
    builder.advanceLexer();
    return true;
  }

  /**
   * Set to TRUE by parseBlockBodyDeeply for function, arrow and plain block bodies;
   * isBlockBodyContext reads it.
   */
  private static final Key<Boolean> IS_BLOCK_BODY_CONTEXT = Key.create("js.local.vars.key");

  protected boolean isBlockBodyContext() {
    return Boolean.TRUE.equals(builder.getUserData(IS_BLOCK_BODY_CONTEXT));
  }

  /**
   * Consumes "=" and one assignment expression, which excludes the comma operator, so "var a = 1,
   * b" yields two declarations.
   */
  protected void parseVariableInitializer(boolean allowIn) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.EQ);
    builder.advanceLexer();

    if (!myJavaScriptParser.getExpressionParser().parseAssignmentExpression(allowIn)) {
      builder.error(JSBundle.message("javascript.parser.message.expected.expression"));
    }
  }

  /**
   * Blocks are scanned lazily and collapsed into one leaf.
   */
  public void parseBlock() {
    parseBlockOrFunctionBody(BlockType.BLOCK);
  }

  /**
   * The return value is false when no "{" and no permitted expression body was found, or when the
   * block ran to end of input.
   */
  public boolean parseFunctionBody() {
    return parseBlockOrFunctionBody(BlockType.FUNCTION_BODY);
  }

  /**
   * PACKAGE_OR_CLASS_BODY is parsed member by member straight away; the other kinds go through the
   * lazy brace scan.
   */
  public enum BlockType {FUNCTION_BODY, ARROW_FUNCTION_BODY, BLOCK, PACKAGE_OR_CLASS_BODY}

  /**
   * Accepts only identifier tokens; on failure it reports an error and consumes nothing.
   */
  protected boolean checkIdentifier() {
    if (isIdentifierToken(builder.getTokenType())) {
      builder.advanceLexer();
      return true;
    } else {
      builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
      return false;
    }
  }

  /**
   * Accepts any identifier name, reserved words included, which export aliases need; on failure it
   * consumes nothing.
   */
  protected boolean checkIdentifierName() {
    final IElementType type = builder.getTokenType();

    if (JSKeywordSets.IDENTIFIER_NAMES.contains(type)) {
      builder.advanceLexer();
      return true;
    } else {
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      return false;
    }
  }

  /**
   * A missing "from" is reported without creating an element. A non-string after "from" yields a
   * FROM_CLAUSE holding only the keyword. A string literal's text is checked by
   * validateLiteralText, and any error is placed after the literal is consumed.
   */
  protected void parseES6FromDeclaration() {
    if (builder.getTokenType() != JSTokenTypes.FROM_KEYWORD) {
      builder.error(JSBundle.message("javascript.parser.message.expected.from"));
    } else {
      final PsiBuilder.Marker marker = builder.mark();

      builder.advanceLexer();
      if (!JSTokenTypes.STRING_LITERALS.contains(builder.getTokenType())) {
        builder.error(JSBundle.message("javascript.parser.message.expected.string.literal"));
        marker.done(ES6ElementTypes.FROM_CLAUSE);
      }
      else {
        final String literalError = ExpressionParser.validateLiteralText(builder.getTokenText());
        builder.advanceLexer();

        if (literalError != null) {
          builder.error(literalError);
        }
        marker.done(ES6ElementTypes.FROM_CLAUSE);
      }
    }
  }

  /**
   * Opens the export marker at the export keyword; the overload below either closes it or drops
   * it.
   */
  protected boolean tryParseES6ExportStatement() {
    return tryParseES6ExportStatement(builder.mark());
  }

  /**
   * "export *", "export {" and a default-binding form consume "export" and parse a declaration
   * body. "export default" becomes a default assignment. Any other form, such as "export const",
   * drops the marker and consumes nothing. Because the binding check comes first, "export default
   * from 'm'" is read as a binding named default.
   */
  protected boolean tryParseES6ExportStatement(PsiBuilder.Marker marker) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD);

    IElementType lookAhead = builder.lookAhead(1);
    if (lookAhead == JSTokenTypes.MULT || lookAhead == JSTokenTypes.LBRACE || isExportDefaultBinding()) {
      builder.advanceLexer();

      parseES6ExportDeclarationBody(marker);
      return true;
    } else if (lookAhead == JSTokenTypes.DEFAULT_KEYWORD) {
      parseES6ExportDefaultAssignmentNoMarker(marker);
      return true;
    }
    marker.drop();
    return false;
  }

  /**
   * Looks two tokens past "export": a name, or "default", followed by "from" or ",", as in "export
   * v from 'm'" or "export v, { a } from 'm'".
   */
  protected boolean isExportDefaultBinding() {
    IElementType identifier = builder.lookAhead(1);
    if (!isIdentifierToken(identifier) && identifier != JSTokenTypes.DEFAULT_KEYWORD) return false;
    final IElementType lookAhead = builder.lookAhead(2);
    return lookAhead == JSTokenTypes.FROM_KEYWORD || lookAhead == JSTokenTypes.COMMA;
  }

  /**
   * Parses import statements. "import 'm';" needs only the string. "import from 'm'" is reported
   * as missing bindings, and the lookahead separates it from "import from from 'm'", where from is
   * the binding. Any other form parses a clause and then the from part. A missing clause is
   * reported after the from part.
   */
  protected void parseES6ImportStatement() {
    final PsiBuilder.Marker marker = builder.mark();
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.IMPORT_KEYWORD);
    builder.advanceLexer();

    boolean needError = false;
    if (JSTokenTypes.STRING_LITERALS.contains(builder.getTokenType())) {
      builder.advanceLexer();
    }
    else {
      if (builder.getTokenType() == JSTokenTypes.FROM_KEYWORD && JSTokenTypes.STRING_LITERALS.contains(builder.lookAhead(1))) {
        builder.error(JSBundle.message("javascript.parser.message.expected.import.value"));
      }
      else if (!parseES6ImportClause()) {
        needError = true;
      }
      parseES6FromDeclaration();
    }

    if (needError) {
      builder.error(JSBundle.message("javascript.parser.message.expected.identifier.string.literal.or.lbrace"));
    }
    forceCheckForSemicolon();
    marker.done(ES6ElementTypes.IMPORT_DECLARATION);
  }

  /**
   * Parses an optional default binding, then either "{...}" or "* as ns". For "import a, * as ns",
   * a becomes IMPORTED_BINDING, the comma is consumed and the namespace import follows. If the
   * comma is missing before "{" or "*", that is reported. Returns whether any of these parts was
   * found.
   */
  protected boolean parseES6ImportClause() {
    boolean parsedAnything = false;
    boolean expectedComma = false;

    if (isIdentifierToken(builder.getTokenType())) {
      parsedAnything = true;
      PsiBuilder.Marker importedBinding = builder.mark();
      builder.advanceLexer();
      importedBinding.done(ES6ElementTypes.IMPORTED_BINDING);

      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        builder.advanceLexer();
      } else {
        expectedComma = true;
      }
    }

    if (builder.getTokenType() == JSTokenTypes.LBRACE || builder.getTokenType() == JSTokenTypes.MULT) {
      parsedAnything = true;
      if (expectedComma) {
        builder.error(JSBundle.message("javascript.parser.message.expected.comma"));
      }

      if (builder.getTokenType() == JSTokenTypes.LBRACE) {
        final PsiBuilder.Marker list = builder.mark();
        parseES6ImportOrExportNamedList(true);
        list.done(ES6ElementTypes.NAMED_IMPORTS);
      }
      else {
        parseES6NamespaceImport();
      }
    }

    return parsedAnything;
  }

  /**
   * The IMPORTED_BINDING spans "*", "as" and the name. A missing name after "as" is not reported
   * here.
   */
  protected void parseES6NamespaceImport() {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.MULT);
    final PsiBuilder.Marker importedBinding = builder.mark();
    builder.advanceLexer();
    if (checkMatches(builder, JSTokenTypes.AS_KEYWORD, "javascript.parser.message.expected.as")) {
      if (isIdentifierToken(builder.getTokenType())) {
          builder.advanceLexer();
      }
    }

    importedBinding.done(ES6ElementTypes.IMPORTED_BINDING);
  }

  /**
   * Parses tolerantly first; if that fails on a token that cannot be a specifier, it rolls back to
   * "{" and reparses in strict mode. The marker only serves the rollback and never becomes an
   * element.
   */
  protected void parseES6ImportOrExportNamedList(boolean isImportClause) {
    final PsiBuilder.Marker marker = builder.mark();
    if (!tryParseES6ImportOrExportNamedList(isImportClause, false)) {
      marker.rollbackTo();
      tryParseES6ImportOrExportNamedList(isImportClause, true);
    }
    else {
      marker.drop();
    }
  }

  /**
   * Starts on "{". A leading or doubled comma is reported and skipped, and "}" ends the list with
   * true. A missing comma is reported and parsing goes on in tolerant mode, but ends the loop in
   * strict mode. For "{ a ; }", the tolerant pass fails on ";", and the strict pass stops there
   * with "expected comma or rbrace", leaving ";" and "}" unconsumed.
   */
  private boolean tryParseES6ImportOrExportNamedList(boolean isImportClause, boolean stopOnFirstError) {
    assert builder.getTokenType() == JSTokenTypes.LBRACE;

    builder.advanceLexer();
    while(true) {
      if (builder.getTokenType() == JSTokenTypes.RBRACE) {
        builder.advanceLexer();
        return true;
      }
      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        builder.error(JSBundle.message("javascript.parser.message.expected.import.specifier"));
        builder.advanceLexer();
        continue;
      }

      advanceIfAt();

      if (!parseES6ImportOrExportSpecifier(isImportClause, builder.mark(), stopOnFirstError)) return false;

      final IElementType nextToken = builder.getTokenType();
      if (nextToken == JSTokenTypes.COMMA) {
        builder.advanceLexer();
      }
      else if (nextToken == JSTokenTypes.RBRACE) {
        continue;
      }
      else if (stopOnFirstError) {
        break;
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.comma"));
      }
    }

    builder.error(JSBundle.message("javascript.parser.message.expected.comma.or.rbrace"));
    return true;
  }

  /**
   * Names come from IDENTIFIER_NAMES, which includes reserved words. Any non-identifier name
   * except default needs an alias. In strict mode a missing alias makes the specifier fail before
   * anything is consumed. The alias element spans "as" and the name: import aliases must be
   * identifiers, export aliases may be any name, as in "import { default as foo }".
   */
  protected boolean parseES6ImportOrExportSpecifier(boolean isImport, @NotNull final PsiBuilder.Marker marker, boolean stopOnFirstError) {
    IElementType firstToken = builder.getTokenType();

    if (JSKeywordSets.IDENTIFIER_NAMES.contains(firstToken)) {
      boolean aliasRequired = !isIdentifierToken(firstToken) && firstToken != JSTokenTypes.DEFAULT_KEYWORD;

      if (stopOnFirstError && aliasRequired && builder.lookAhead(1) != JSTokenTypes.AS_KEYWORD) {
        marker.drop();
        builder.error(JSBundle.message("javascript.parser.message.expected.name"));
        return false;
      }

      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.AS_KEYWORD) {
        PsiBuilder.Marker alias = builder.mark();
        builder.advanceLexer();

        advanceIfAt();

        if (isImport) {
          checkIdentifier();
        }
        else {
          checkIdentifierName();
        }
        alias.done(isImport ? ES6ElementTypes.IMPORT_SPECIFIER_ALIAS : ES6ElementTypes.EXPORT_SPECIFIER_ALIAS);
      }
      else if (aliasRequired) {
        builder.error(JSBundle.message("javascript.parser.message.expected.as"));
      }
      marker.done(isImport ? ES6ElementTypes.IMPORT_SPECIFIER : ES6ElementTypes.EXPORT_SPECIFIER);
      marker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);

      return true;
    }
    else {
      marker.drop();
      builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      return false;
    }
  }

  /**
   * Skips an "@" only when a name follows. At the list level it sits outside the specifier marker,
   * but inside an alias it falls within the alias element.
   */
  private void advanceIfAt() {
    if (builder.getTokenType() == JSTokenTypes.AT && JSKeywordSets.IDENTIFIER_NAMES.contains(builder.lookAhead(1))) {
      builder.advanceLexer();
    }
  }

  /**
   * Called after "export" is consumed. It takes an optional default-binding name, then "* as name"
   * (NAMESPACE_EXPORT), "*" or a named list. A from clause is required after a binding or "*", and
   * optional after a named list. For "export v from 'm'", v is bound, no comma follows so nothing
   * more is required, and the from clause is parsed.
   */
  protected void parseES6ExportDeclarationBody(PsiBuilder.Marker exportDeclaration) {
    boolean isFromRequired = false;
    boolean isNextElementRequired = true;
    
    if (JSKeywordSets.IDENTIFIER_NAMES.contains(builder.getTokenType())) {
      PsiBuilder.Marker exportedDefaultBinding = builder.mark();
      builder.advanceLexer();
      exportedDefaultBinding.done(ES6ElementTypes.EXPORTED_DEFAULT_BINDING);

      isFromRequired = true;
      if (builder.getTokenType() == JSTokenTypes.COMMA) {
        builder.advanceLexer();
      } else {
        isNextElementRequired = false;
      }
    }


    if (builder.getTokenType() == JSTokenTypes.MULT) {
      isFromRequired = true;

      // namespace export
      if (isNamespaceExport()) {
        PsiBuilder.Marker marker = builder.mark();
        builder.advanceLexer();
        // The two advances consume "*" and "as"; isNamespaceExport has already confirmed that "as"
        // is next.
        builder.advanceLexer();
        checkIdentifierName();
        marker.done(ES6ElementTypes.NAMESPACE_EXPORT);
      } else {
        builder.advanceLexer();
      }
    }
    else if (builder.getTokenType() == JSTokenTypes.LBRACE) {
      parseES6ImportOrExportNamedList(false);
    }
    else if (isNextElementRequired) {
      builder.error(JSBundle.message("javascript.parser.message.expected.mult.or.lbrace"));
    }

    if (isFromRequired || builder.getTokenType() == JSTokenTypes.FROM_KEYWORD) {
      parseES6FromDeclaration();
    }

    forceCheckForSemicolon();
    exportDeclaration.done(ES6ElementTypes.EXPORT_DECLARATION);
  }

  /**
   * Called with "*" as the current token, so lookAhead(1) is the token after it.
   */
  protected boolean isNamespaceExport() {
    return builder.lookAhead(1) == JSTokenTypes.AS_KEYWORD;
  }

  /**
   * Both keywords are consumed and asserted. The marker is either fresh from
   * tryParseES6ExportStatement or already covers attributes, and the finished element binds a
   * preceding doc comment.
   */
  private void parseES6ExportDefaultAssignmentNoMarker(PsiBuilder.Marker marker) {
    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.EXPORT_KEYWORD);
    builder.advanceLexer();

    LOG.assertTrue(builder.getTokenType() == JSTokenTypes.DEFAULT_KEYWORD);
    builder.advanceLexer();

    parseES6ExportDefaultAssignmentBody();
    forceCheckForSemicolon();
    marker.done(ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT);
    marker.setCustomEdgeTokenBinders(INCLUDE_DOC_COMMENT_AT_LEFT, WhitespacesBinders.DEFAULT_RIGHT_BINDER);
  }

  /**
   * A class gets an empty attribute list and is parsed as a class expression whose name may be
   * omitted. A function keyword yields a function expression; anything else is an assignment
   * expression.
   */
  protected void parseES6ExportDefaultAssignmentBody() {
    if (builder.getTokenType() == JSTokenTypes.CLASS_KEYWORD) {
      PsiBuilder.Marker classMarker = builder.mark();

      PsiBuilder.Marker modifierList = builder.mark();
      modifierList.done(myJavaScriptParser.getFunctionParser().getAttributeListElementType());

      parseClassNoMarker(classMarker, true, true);
    } else if (builder.getTokenType() == JSTokenTypes.FUNCTION_KEYWORD) {
      myJavaScriptParser.getFunctionParser().parseFunctionExpression();
    } else {
      myJavaScriptParser.getExpressionParser().parseAssignmentExpression(false);
    }
  }

  /**
   * Package and class bodies are parsed eagerly, one member at a time. A missing "{" is reported
   * without consuming anything, and end of input returns false. Every other block type goes
   * through the lazy scan.
   */
  protected boolean parseBlockOrFunctionBody(@NotNull BlockType type) {

    if (type == BlockType.PACKAGE_OR_CLASS_BODY) {

      if (builder.getTokenType() != JSTokenTypes.LBRACE) {
        builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
        return false;
      }
      else {
        builder.advanceLexer();
      }

      while (builder.getTokenType() != JSTokenTypes.RBRACE) {
        if (builder.eof()) {
          builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
          return false;
        }
        parsePackageBodyStatement();
      }
      builder.advanceLexer();

      return true;
    } else {
      return parseBlockNoMarker(type, builder.mark());
    }
  }

  /**
   * Without "{", an arrow body, or a function body when the dialect has EXPRESSION_CLOSURES, may
   * be a single expression. On failure the rollback undoes any partial expression before the error
   * is reported.
   */
  private boolean parseBlockNoMarker(BlockType type, @NotNull PsiBuilder.Marker block) {
    if (builder.getTokenType() != JSTokenTypes.LBRACE) {
      JSLanguageDialect dialect = builder.getUserData(JS_DIALECT_KEY);

      boolean allowExpressionAsFunctionBody = type == BlockType.ARROW_FUNCTION_BODY ||
                                              (
                                                type == BlockType.FUNCTION_BODY &&
                                                dialect != null &&
                                                dialect.getOptionHolder().hasFeature(JSLanguageFeature.EXPRESSION_CLOSURES)
                                              );

      if (allowExpressionAsFunctionBody && myJavaScriptParser.getExpressionParser().parseAssignmentExpression(true)) {
        block.drop();
        return true;
      } else {
        block.rollbackTo();
        builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
        return false;
      }
    }

    // The opening "{" is consumed before the stack starts with one BRACE.
    builder.advanceLexer();
    TIntStack braces = new TIntStack();

    // Stack tags only; the values just need to differ.
    final int BRACE = 1;
    final int PAR = 2;

    braces.push(BRACE);

    // Lazy block scan: only brace/paren nesting is tracked and the whole region is collapsed into
    // one BLOCK_STATEMENT leaf, so statements inside are parsed later (see parseBlockBodyDeeply).
    // A stray RBRACE pops through mismatched openers, e.g. "{ ( }" closes the block on the RBRACE
    // after discarding the PAR.
    while(braces.size() > 0) {
      if (builder.eof()) {
        builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
        // The block is collapsed even when unterminated, so the tokens read so far still form one
        // leaf.
        block.collapse(JSElementTypes.BLOCK_STATEMENT);
        return false;
      }

      final IElementType tokenType = builder.getTokenType();
      if (tokenType == JSTokenTypes.LBRACE) {
        braces.push(BRACE);
      } else if (tokenType == JSTokenTypes.LPAR) {
        braces.push(PAR);
      } else if (tokenType == JSTokenTypes.RBRACE) {
        while (braces.size() > 0 && braces.peek() == PAR) {
          braces.pop();
        }
        if (braces.size() > 0) braces.pop();
      } else if (tokenType == JSTokenTypes.RPAR) {
        // An RPAR closes only an open paren on top; a stray one is ignored so it cannot close a brace.
        if (braces.peek() == PAR) braces.pop();
      }

      // The closing "}" is also consumed, so the collapsed leaf includes both braces. For "{ f(a,
      // {b}) }" the stack goes B, BP, BPB, BP, B, then empty on the last "}".
      builder.advanceLexer();
    }

    block.collapse(JSElementTypes.BLOCK_STATEMENT);
    return true;
  }

  /**
   * Reads to end of input rather than to a matching "}", skipping every "}" it meets and recording
   * that one was seen. A missing "{" is reported, but one token is still skipped. Function and
   * arrow bodies use parseSourceElement, which allows nested declarations and imports, and plain
   * blocks use parseStatement. PACKAGE_OR_CLASS_BODY fails the assertion.
   */
  public void parseBlockBodyDeeply(@NotNull BlockType type) {
    if (builder.getTokenType() != JSTokenTypes.LBRACE) {
      builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
    }

    builder.advanceLexer();

    if (type == BlockType.FUNCTION_BODY ||
        type == BlockType.ARROW_FUNCTION_BODY ||
        type == BlockType.BLOCK
      ) {
      builder.putUserData(IS_BLOCK_BODY_CONTEXT, Boolean.TRUE);
    }

    boolean rBraceFound = false;

    while(!builder.eof()) {
      if (builder.getTokenType() == JSTokenTypes.RBRACE) {
        builder.advanceLexer();
        rBraceFound = true;
        continue;
      } else  if (type == BlockType.FUNCTION_BODY || type == BlockType.ARROW_FUNCTION_BODY) {
        parseSourceElement();
      } else {
        assert type == BlockType.BLOCK;
        parseStatement();
      }
    }

    // The missing-brace error is reported only when no "}" appeared at all.
    if (!rBraceFound) builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
  }
}
