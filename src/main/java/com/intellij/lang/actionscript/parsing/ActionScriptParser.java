package com.intellij.lang.actionscript.parsing;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.parsing.ExpressionParser;
import com.intellij.lang.javascript.parsing.FunctionParser;
import com.intellij.lang.javascript.parsing.JSPsiTypeParser;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.StatementParser;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * The parser of ActionScript (ECMAScript 4). Expressions, statements and function signatures are
 * the ones the shared parsers know for this dialect; this parser adds what only ActionScript has:
 * packages, imports of qualified names, {@code use namespace}, classes and interfaces whose members
 * are declarations with attribute lists, and attribute lists made of metadata ({@code [Event(...)]}),
 * modifier keywords and a namespace name. Functions, fields, local variables, function expressions
 * and attribute lists get the ActionScript element types.
 */
public class ActionScriptParser extends JavaScriptParser<ExpressionParser, ActionScriptParser.ActionScriptStatementParser,
  ActionScriptParser.ActionScriptFunctionParser, JSPsiTypeParser> {

  /**
   * What may follow a namespace name in an attribute list: more modifiers or the declaration.
   */
  private static final TokenSet AFTER_NAMESPACE_ATTRIBUTE = TokenSet.orSet(
    JSTokenTypes.MODIFIERS, JSTokenTypes.VAR_MODIFIERS,
    TokenSet.create(JSTokenTypes.FUNCTION_KEYWORD, JSTokenTypes.CLASS_KEYWORD, JSTokenTypes.INTERFACE_KEYWORD,
                    JSTokenTypes.NAMESPACE_KEYWORD));

  public ActionScriptParser(PsiBuilder builder) {
    super(JavaScriptSupportLoader.ECMA_SCRIPT_L4, builder);
    // Statements and functions use the ActionScript parsers; expressions and types use the shared
    // ones.
    myStatementParser = new ActionScriptStatementParser(this);
    myFunctionParser = new ActionScriptFunctionParser(this);
  }

  public static class ActionScriptStatementParser extends StatementParser<ActionScriptParser> {
    protected ActionScriptStatementParser(ActionScriptParser parser) {
      super(parser);
    }

    /**
     * Variables in function bodies and blocks are locals; the others are fields of a class or
     * package.
     */
    @Override
    public IElementType getVariableElementType() {
      // The choice follows the context: locals never get stubs, fields do.
      return isBlockBodyContext() ? ActionScriptElementTypes.LOCAL_VARIABLE : ActionScriptElementTypes.VARIABLE;
    }

    @Override
    protected void doParseStatement(boolean canHaveClasses) {
      final IElementType tokenType = builder.getTokenType();
      if (tokenType == JSTokenTypes.PACKAGE_KEYWORD) {
        parsePackage();
      }
      else if (tokenType == JSTokenTypes.IMPORT_KEYWORD) {
        parseImportStatement();
      }
      else if (tokenType == JSTokenTypes.USE_KEYWORD && builder.lookAhead(1) == JSTokenTypes.NAMESPACE_KEYWORD) {
        parseUseNamespaceDirective();
      }
      else {
        // parseAttributesList sets this flag for a native declaration; restoring it in finally
        // keeps the flag to that one statement, even when parsing throws.
        final String methodsEmptiness = builder.getUserData(FunctionParser.methodsEmptinessKey);
        try {
          super.doParseStatement(canHaveClasses);
        }
        finally {
          builder.putUserData(FunctionParser.methodsEmptinessKey, methodsEmptiness);
        }
      }
    }

    /**
     * {@code package a.b { ... }}: the name is optional (the top-level package), the body holds
     * declarations like a file does.
     */
    private void parsePackage() {
      final PsiBuilder.Marker packageStatement = builder.mark();
      builder.advanceLexer();
      // A package may have no name.
      if (isIdentifierToken(builder.getTokenType())) {
        myJavaScriptParser.getExpressionParser().parseQualifiedTypeName();
      }
      // The body is parsed like a class body, as declarations with attribute lists.
      parseBlockOrFunctionBody(BlockType.PACKAGE_OR_CLASS_BODY);
      packageStatement.done(JSStubElementTypes.PACKAGE_STATEMENT);
    }

    /**
     * {@code import a.b.C;} or {@code import a.b.*;}.
     */
    private void parseImportStatement() {
      final PsiBuilder.Marker importStatement = builder.mark();
      builder.advanceLexer();
      // A missing name is reported, but the import node is still closed and the semicolon still
      // checked.
      if (!myJavaScriptParser.getExpressionParser().parseQualifiedTypeName(true)) {
        builder.error(JSBundle.message("javascript.parser.message.expected.typename.or.*"));
      }
      forceCheckForSemicolon();
      importStatement.done(JSStubElementTypes.IMPORT_STATEMENT);
    }

    /**
     * {@code use namespace a, b;}.
     */
    private void parseUseNamespaceDirective() {
      final PsiBuilder.Marker directive = builder.mark();
      // Skips "use" and "namespace", which the caller has already checked.
      builder.advanceLexer();
      builder.advanceLexer();
      do {
        // The comma between names is consumed at the start of each later round. A name missing
        // after a comma is reported and ends the list.
        if (builder.getTokenType() == JSTokenTypes.COMMA) builder.advanceLexer();
        if (!myJavaScriptParser.getExpressionParser().parseQualifiedTypeName()) {
          builder.error(JSBundle.message("javascript.parser.message.expected.identifier"));
          break;
        }
      }
      while (builder.getTokenType() == JSTokenTypes.COMMA);
      forceCheckForSemicolon();
      directive.done(JSStubElementTypes.USE_NAMESPACE_DIRECTIVE);
    }

    @Override
    protected IElementType getClassElementType() {
      return JSStubElementTypes.CLASS;
    }

    @Override
    protected IElementType getClassExtendListElementType() {
      return JSStubElementTypes.DEFAULT_EXTENDS_LIST;
    }

    /**
     * A member of a class is a declaration with its attribute list, as in a package body.
     */
    @Override
    protected void parseClassMember() {
      // Going through doParseStatement means each member restores the body-emptiness flag when it
      // is done.
      doParseStatement(true);
    }

    /**
     * {@code interface I extends J, K { function f():void; }}: a class node with the interface
     * keyword, whose functions have no bodies and which holds no variables.
     */
    @Override
    protected void parseInterfaceNoMarker(PsiBuilder.Marker clazz) {
      builder.advanceLexer();
      if (isIdentifierToken(builder.getTokenType())) {
        // The interface name is kept as a reference expression.
        myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.name"));
      }
      if (builder.getTokenType() == JSTokenTypes.EXTENDS_KEYWORD) {
        parseReferenceList(JSStubElementTypes.DEFAULT_EXTENDS_LIST);
      }

      if (builder.getTokenType() == JSTokenTypes.LBRACE) {
        final String methodsEmptiness = builder.getUserData(FunctionParser.methodsEmptinessKey);
        final String withinInterface = builder.getUserData(withinInterfaceKey);
        // Inside the braces every function is bodiless. Both flags get their old values back in
        // finally, so the code after the interface is not affected.
        builder.putUserData(FunctionParser.methodsEmptinessKey, FunctionParser.METHODS_EMPTINESS_ALWAYS);
        builder.putUserData(withinInterfaceKey, "true");
        try {
          builder.advanceLexer();
          while (builder.getTokenType() != JSTokenTypes.RBRACE) {
            // An interface cut off by the end of the file is reported once, and the loop stops
            // there.
            if (builder.eof()) {
              builder.error(JSBundle.message("javascript.parser.message.missing.rbrace"));
              break;
            }
            parseClassMember();
          }
          builder.advanceLexer();
        }
        finally {
          builder.putUserData(FunctionParser.methodsEmptinessKey, methodsEmptiness);
          builder.putUserData(withinInterfaceKey, withinInterface);
        }
      }
      else {
        builder.error(JSBundle.message("javascript.parser.message.expected.lbrace"));
      }
      // The class node is closed even without a body, so the interface keyword always gets its
      // node.
      clazz.done(getClassElementType());
    }
  }

  public static class ActionScriptFunctionParser extends FunctionParser<ActionScriptParser> {
    protected ActionScriptFunctionParser(ActionScriptParser parser) {
      super(parser);
    }

    @Override
    public IElementType getFunctionDeclarationElementType() {
      return ActionScriptElementTypes.FUNCTION_DECLARATION;
    }

    @Override
    protected IElementType getFunctionExpressionElementType() {
      return ActionScriptElementTypes.FUNCTION_EXPRESSION;
    }

    @Override
    public JSStubElementType<JSAttributeListStub, JSAttributeList> getAttributeListElementType() {
      return JSStubElementTypes.ACTION_SCRIPT_ATTRIBUTE_LIST;
    }

    /**
     * The attributes before a declaration: metadata in brackets first ({@code [Bindable]},
     * {@code [Event(name="change")]}), then the modifier keywords, at most one namespace name
     * ({@code mx_internal}) and at most one compile-time condition ({@code CONFIG::debug}) in any
     * order; a condition may also stand before a block of declarations or statements. A
     * {@code native} function has no body. Returns false, with nothing consumed, when a bracket does
     * not open metadata (an array literal).
     */
    @Override
    public boolean parseAttributesList() {
      final PsiBuilder.Marker attributeList = builder.mark();
      // Metadata comes first. A bracket that does not open metadata rolls back the whole list,
      // including metadata already parsed, so it can be read as an array literal.
      while (builder.getTokenType() == JSTokenTypes.LBRACKET) {
        if (!parseMetadata()) {
          attributeList.rollbackTo();
          return false;
        }
      }
      boolean hadNamespace = false;
      boolean hadCondition = false;
      while (true) {
        final IElementType tokenType = builder.getTokenType();
        // The condition is checked before the modifiers and taken at most once.
        if (!hadCondition && isConditionalCompileVariable()) {
          parseConditionalCompileVariable();
          hadCondition = true;
        }
        else if (JSTokenTypes.MODIFIERS.contains(tokenType)) {
          if (tokenType == JSTokenTypes.NATIVE_KEYWORD) {
            // The flag makes the function bodiless; doParseStatement restores it after the
            // statement.
            builder.putUserData(methodsEmptinessKey, METHODS_EMPTINESS_ALWAYS);
          }
          builder.advanceLexer();
        }
        else if (tokenType == JSTokenTypes.IDENTIFIER && !hadNamespace &&
                 AFTER_NAMESPACE_ATTRIBUTE.contains(builder.lookAhead(1)) && !hasSemanticLinefeedAfter(builder)) {
          myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
          hadNamespace = true;
        }
        else {
          break;
        }
      }
      // The list is closed even when empty, so every declaration parsed here has an attribute list
      // node.
      attributeList.done(getAttributeListElementType());
      return true;
    }

    /**
     * A compile-time condition, {@code CONFIG::debug}, before a declaration or a block of them.
     */
    private boolean isConditionalCompileVariable() {
      // Needs the form name::name.
      if (builder.getTokenType() != JSTokenTypes.IDENTIFIER || builder.lookAhead(1) != JSTokenTypes.COLON_COLON ||
          !isIdentifierToken(builder.lookAhead(2))) {
        return false;
      }
      final IElementType afterCondition = builder.lookAhead(3);
      // Only a brace or the start of a declaration may follow, e.g. "CONFIG::debug { ... }" or
      // "CONFIG::debug function f()"; anything else is left as an expression.
      return afterCondition == JSTokenTypes.LBRACE || AFTER_NAMESPACE_ATTRIBUTE.contains(afterCondition);
    }

    /**
     * The condition is the reference {@code CONFIG::debug} as an expression writes it.
     */
    private void parseConditionalCompileVariable() {
      final PsiBuilder.Marker condition = builder.mark();
      // This marker opens before the name so that precede() can wrap the qualified reference built
      // from it.
      final PsiBuilder.Marker reference = builder.mark();
      myJavaScriptParser.buildTokenElement(JSElementTypes.REFERENCE_EXPRESSION);
      if (myJavaScriptParser.getExpressionParser().proceedWithNamespaceReference(reference, false)) {
        reference.precede().done(JSElementTypes.REFERENCE_EXPRESSION);
      }
      condition.done(JSElementTypes.CONDITIONAL_COMPILE_VARIABLE_REFERENCE);
    }

    /**
     * {@code [Name]} or {@code [Name(key="value", "value")]}; anything else in brackets, such as
     * {@code [a, b]}, is not metadata.
     */
    private boolean parseMetadata() {
      // Only lookahead is used up to this point, so returning false consumes nothing.
      if (!isIdentifierToken(builder.lookAhead(1))) return false;
      final IElementType afterName = builder.lookAhead(2);
      if (afterName != JSTokenTypes.RBRACKET && afterName != JSTokenTypes.LPAR) return false;
      final PsiBuilder.Marker attribute = builder.mark();
      // Skips "[" and the name; the name becomes no element of its own.
      builder.advanceLexer();
      builder.advanceLexer();
      if (builder.getTokenType() == JSTokenTypes.LPAR) {
        parseAttributeBody();
      }
      // A missing "]" is reported, but the attribute is still closed.
      checkMatches(builder, JSTokenTypes.RBRACKET, "javascript.parser.message.expected.rbracket");
      attribute.done(JSStubElementTypes.ATTRIBUTE);
      return true;
    }
  }
}
