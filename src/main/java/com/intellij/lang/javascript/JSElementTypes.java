/*
 * Declares the element types that label composite nodes in the JavaScript syntax tree, and token
 * sets that group related types across JavaScript dialects. Most types are anonymous
 * JSCompositeElementType subclasses whose createCompositeNode builds the matching PSI
 * implementation node, usually passing the type itself in so the node records which type produced
 * it. The JSPsiGeneratorElementType entries are built from a name alone and override no factory
 * here. Unqualified names such as NEW_EXPRESSION, VARIABLE or EMBEDDED_CONTENT come from the
 * extended JSStubElementTypes. The token sets give one membership check spanning plain JavaScript,
 * ES6, TypeScript, ActionScript, Flow and Nashorn types, and toModuleContentType maps an
 * embedded-content type to its module variant.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.nashorn.NashornJSElementTypes;
import com.intellij.lang.javascript.psi.e4x.impl.JSE4XFilterQueryArgumentListImpl;
import com.intellij.lang.javascript.psi.e4x.impl.JSE4XNamespaceReferenceImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.JSPipeExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptAsExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptNotNullExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeAssertionImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSConditionalCompileVariableReferenceImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSGenericSignatureImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSSuperExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSArgumentListImpl;
import com.intellij.lang.javascript.psi.impl.JSArrayComprehensionImpl;
import com.intellij.lang.javascript.psi.impl.JSArrayLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSBinaryExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSBreakStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSCatchBlockImpl;
import com.intellij.lang.javascript.psi.impl.JSCommaExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSConditionalExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSContinueStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSDebuggerStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSDoWhileStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.impl.JSEmptyStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSExpressionStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSForInStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSForStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSGeneratorExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSIfStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSIndexedPropertyAccessExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSLabeledStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSLetExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSLetStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSParenthesizedExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPostfixExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPrefixExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSSwitchStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSThisExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSThrowExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSThrowStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSTryStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSWhileStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSWithStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSYieldExpressionImpl;
import com.intellij.lang.javascript.types.JSBlockStatementElementType;
import com.intellij.lang.javascript.types.JSCaseClauseElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * As an interface, every field is implicitly public, static and final, so each element type is one
 * shared instance, and fields initialize in textual order; each token set therefore sits below the
 * types it collects, since a simple-name reference to a later field in an initializer does not
 * compile.
 */
public interface JSElementTypes extends JSStubElementTypes
{
  // XML stuff elements
  IElementType XML_TEXT = new JSPsiGeneratorElementType("XML_TEXT");
  /**
   * Like XML_TEXT, these two are generator types built from a debug name only, with no node
   * factory overridden in this file.
   */
  IElementType XML_ATTRIBUTE = new JSPsiGeneratorElementType("XML_ATTRIBUTE");
  IElementType XML_ATTRIBUTE_VALUE = new JSPsiGeneratorElementType("XML_ATTRIBUTE_VALUE");

  // E4X extension
  IElementType DOT_SHARP = new JSCompositeElementType("DOT_SHARP"){
    @Override
    @NotNull
    public ASTNode createCompositeNode() {
      // A DOT_SHARP node gets the generic JSElementImpl rather than a dedicated PSI class, so it
      // offers only what that common class offers.
      return new JSElementImpl(this);
    }
  };
  IElementType ARGUMENT_LIST = new JSCompositeElementType("ARGUMENT_LIST") {
    @NotNull
    public ASTNode createCompositeNode() {
      // Plain call-argument lists; E4X filter queries get a separate type below, so the two kinds
      // of argument list can be told apart by element type.
      return new JSArgumentListImpl(this);
    }
  };
  IElementType E4X_FILTER_QUERY_ARGUMENT_LIST = new JSCompositeElementType("E4X_FILTER_QUERY_ARGUMENT_LIST") {
    @NotNull
    public ASTNode createCompositeNode() {
      // Unlike its neighbours, this factory calls a no-argument constructor, so the element type
      // the node reports is settled inside JSE4XFilterQueryArgumentListImpl rather than passed
      // from here.
      return new JSE4XFilterQueryArgumentListImpl();
    }
  };
  IElementType E4X_NAMESPACE_REFERENCE = new JSCompositeElementType("E4X_NAMESPACE_REFERENCE") {
    // This factory and many below omit @NotNull, yet each still returns a newly constructed node
    // on every call.
    public ASTNode createCompositeNode() {
      return new JSE4XNamespaceReferenceImpl(this);
    }
  };

  // our new ECMA4 constructions
  IElementType SUPER_EXPRESSION = new JSCompositeElementType("SUPER_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new JSSuperExpressionImpl(this);
    }
  };
  IElementType GENERIC_SIGNATURE = new JSCompositeElementType("GENERIC_SIGNATURE") {
    public ASTNode createCompositeNode() {
      return new JSGenericSignatureImpl(this);
    }
  };

  IElementType CONDITIONAL_COMPILE_VARIABLE_REFERENCE = new JSCompositeElementType("CONDITIONAL_COMPILE_VARIABLE_REFERENCE"){
    @Override
    public ASTNode createCompositeNode() {
      return new JSConditionalCompileVariableReferenceImpl(this);
    }
  };

  /**
   * Declared with its concrete class rather than IElementType, so callers can use members of
   * JSBlockStatementElementType without a cast.
   */
  JSBlockStatementElementType BLOCK_STATEMENT = new JSBlockStatementElementType();

  // statements
  IElementType LABELED_STATEMENT = new JSCompositeElementType("LABELED_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSLabeledStatementImpl(this);
    }
  };

  IElementType EXPRESSION_STATEMENT = new JSCompositeElementType("EXPRESSION_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSExpressionStatementImpl(this);
    }
  };

  IElementType DEBUGGER_STATEMENT = new JSCompositeElementType("DEBUGGER_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSDebuggerStatementImpl(this);
    }
  };

  IElementType LET_STATEMENT = new JSCompositeElementType("LET_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSLetStatementImpl(this);
    }
  };

  IElementType EMPTY_STATEMENT = new JSCompositeElementType("EMPTY_STATEMENT") {
    @Override
    public ASTNode createCompositeNode() {
      return new JSEmptyStatementImpl(this);
    }
  };

  IElementType IF_STATEMENT = new JSCompositeElementType("IF_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSIfStatementImpl(this);
    }
  };

  IElementType CONTINUE_STATEMENT = new JSCompositeElementType("CONTINUE_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSContinueStatementImpl(this);
    }
  };

  IElementType BREAK_STATEMENT =  new JSCompositeElementType("BREAK_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSBreakStatementImpl(this);
    }
  };

  IElementType WITH_STATEMENT = new JSCompositeElementType("WITH_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSWithStatementImpl(this);
    }
  };

  IElementType THROW_STATEMENT =  new JSCompositeElementType("THROW_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSThrowStatementImpl(this);
    }
  };

  IElementType TRY_STATEMENT = new JSCompositeElementType("TRY_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSTryStatementImpl(this);
    }
  };

  IElementType CATCH_BLOCK = new JSCompositeElementType("CATCH_BLOCK") {
    public ASTNode createCompositeNode() {
      return new JSCatchBlockImpl(this);
    }
  };

  /**
   * Built from its own class with no arguments, so its debug name and node creation are not set in
   * this file.
   */
  IElementType CASE_CLAUSE = new JSCaseClauseElementType();

  IElementType SWITCH_STATEMENT  =  new JSCompositeElementType("SWITCH_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSSwitchStatementImpl(this);
    }
  };

  // loops
  IElementType FOR_STATEMENT  =  new JSCompositeElementType("FOR_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSForStatementImpl(this);
    }
  };
  IElementType FOR_IN_STATEMENT  =  new JSCompositeElementType("FOR_IN_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSForInStatementImpl(this);
    }
  };
  IElementType WHILE_STATEMENT  =  new JSCompositeElementType("WHILE_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSWhileStatementImpl(this);
    }
  };

  /**
   * The debug name is DO_WHILE_STATEMENT although the field is DOWHILE_STATEMENT; the string, not
   * the field name, is what the type reports through toString.
   */
  IElementType DOWHILE_STATEMENT  =  new JSCompositeElementType("DO_WHILE_STATEMENT") {
    public ASTNode createCompositeNode() {
      return new JSDoWhileStatementImpl(this);
    }
  };

  /**
   * A generator type like the XML ones, so no node factory is overridden here.
   */
  IElementType MIXIN_STATEMENT  =  new JSPsiGeneratorElementType("MIXIN_STATEMENT");

  // expressions
  IElementType THIS_EXPRESSION = new JSCompositeElementType("THIS_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new JSThisExpressionImpl(this);
    }
  };
  /**
   * The shorthand form reuses JSThisExpressionImpl, so code that must tell it apart from a plain
   * this has to compare element types, not PSI classes.
   */
  IElementType SHARP_THIS_SHORTHAND_EXPRESSION = new JSCompositeElementType("SHARP_THIS_SHORTHAND_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new JSThisExpressionImpl(this);
    }
  };

  IElementType REFERENCE_EXPRESSION = new JSCompositeElementType("REFERENCE_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new JSReferenceExpressionImpl(this);
    }
  };
  /**
   * Reuses JSReferenceExpressionImpl just as REFERENCE_EXPRESSION does; only the element type
   * distinguishes the two kinds of node.
   */
  IElementType SHARP_THIS_ACCESS_EXPRESSION = new JSCompositeElementType("SHARP_THIS_ACCESS_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new JSReferenceExpressionImpl(this);
    }
  };
  IElementType GWT_REFERENCE_EXPRESSION = new JSCompositeElementType("GWT_REFERENCE_EXPRESSION") {
    @Override
    @NotNull
    public ASTNode createCompositeNode() {
      // Node creation is delegated to JavascriptParserDefinition.createGwtReferenceExpression with
      // this type passed along, so the @NotNull promise here rests on that method returning a
      // node.
      return JavascriptParserDefinition.createGwtReferenceExpression(this);
    }
  };
  IElementType XML_LITERAL_EXPRESSION = new JSPsiGeneratorElementType("XML_LITERAL_EXPRESSION");
  IElementType JSX_XML_LITERAL_EXPRESSION = new JSCompositeElementType("JSX_XML_LITERAL_EXPRESSION") {
    @NotNull
    public ASTNode createCompositeNode() {
      return new JSXXmlLiteralExpressionImpl(this);
    }
  };
  /**
   * Groups both XML literal forms, the generator-built one and the JSX one that builds
   * JSXXmlLiteralExpressionImpl, so EXPRESSIONS and other callers can match either with one check.
   */
  TokenSet XML_LITERALS = TokenSet.create(XML_LITERAL_EXPRESSION, JSX_XML_LITERAL_EXPRESSION);

  IElementType PARENTHESIZED_EXPRESSION = new JSCompositeElementType("PARENTHESIZED_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new JSParenthesizedExpressionImpl(this);
    }
  };
  IElementType ARRAY_LITERAL_EXPRESSION = new JSCompositeElementType("ARRAY_LITERAL_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new JSArrayLiteralExpressionImpl(this);
    }
  };
  IElementType YIELD_EXPRESSION = new JSCompositeElementType("YIELD_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new JSYieldExpressionImpl(this);
    }
  };

  IElementType CONDITIONAL_EXPRESSION = new JSCompositeElementType("CONDITIONAL_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new JSConditionalExpressionImpl(this);
    }
  };

  IElementType ARRAY_COMPREHENSION = new JSCompositeElementType("ARRAY_COMPREHENSION") {
    @NotNull
    public ASTNode createCompositeNode() {
      return new JSArrayComprehensionImpl(this);
    }
  };

  IElementType BINARY_EXPRESSION = new JSCompositeElementType("BINARY_EXPRESSION") {
    @NotNull
    public ASTNode createCompositeNode() {
      return new JSBinaryExpressionImpl(this);
    }
  };

  IElementType PREFIX_EXPRESSION = new JSCompositeElementType("PREFIX_EXPRESSION") {
    @NotNull
    public ASTNode createCompositeNode() {
      return new JSPrefixExpressionImpl(this);
    }
  };

  /**
   * Kept apart from THROW_STATEMENT: only this type is listed in EXPRESSIONS, so a throw in
   * expression position passes expression checks while the statement form does not.
   */
  IElementType THROW_EXPRESSION = new JSCompositeElementType("THROW_EXPRESSION") {
    @NotNull
    public ASTNode createCompositeNode() {
      return new JSThrowExpressionImpl(this);
    }
  };

  IElementType POSTFIX_EXPRESSION = new JSCompositeElementType("POSTFIX_EXPRESSION") {
    @NotNull
    public ASTNode createCompositeNode() {
      return new JSPostfixExpressionImpl(this);
    }
  };
  IElementType COMMA_EXPRESSION = new JSCompositeElementType("COMMA_EXPRESSION") {
    @NotNull
    public ASTNode createCompositeNode() {
      return new JSCommaExpressionImpl(this);
    }
  };
  /**
   * Both members come from the extended interface; the set lets one check match a new expression
   * of either dialect, and EXPRESSIONS folds it in.
   */
  TokenSet NEW_EXPRESSIONS = TokenSet.create(NEW_EXPRESSION, TYPESCRIPT_NEW_EXPRESSION);
  IElementType INDEXED_PROPERTY_ACCESS_EXPRESSION = new JSCompositeElementType("INDEXED_PROPERTY_ACCESS_EXPRESSION") {
    @NotNull
    public ASTNode createCompositeNode() {
      return new JSIndexedPropertyAccessExpressionImpl(this);
    }
  };
  /**
   * Only this expression form is listed in EXPRESSIONS; LET_STATEMENT above is not, so the two are
   * handled as statement and expression respectively.
   */
  IElementType LET_EXPRESSION = new JSCompositeElementType("LET_EXPRESSION") {
    @NotNull
    public ASTNode createCompositeNode() {
      return new JSLetExpressionImpl(this);
    }
  };
  IElementType GENERATOR_EXPRESSION = new JSCompositeElementType("GENERATOR_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new JSGeneratorExpressionImpl(this);
    }
  };

  IElementType TYPE_ASSERTION = new JSCompositeElementType("TYPE_ASSERTION") {
    public ASTNode createCompositeNode() {
      return new TypeScriptTypeAssertionImpl(this);
    }
  };

  /**
   * The debug name carries a TYPESCRIPT_ prefix that the field name lacks; NOT_NULL_EXPRESSION
   * below does the same.
   */
  IElementType TYPE_AS_EXPRESSION = new JSCompositeElementType("TYPESCRIPT_AS_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new TypeScriptAsExpressionImpl(this);
    }
  };

  IElementType PIPE_EXPRESSION = new JSCompositeElementType("PIPE_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new JSPipeExpressionImpl(this);
    }
  };

  IElementType NOT_NULL_EXPRESSION = new JSCompositeElementType("TYPESCRIPT_NOT_NULL_EXPRESSION") {
    public ASTNode createCompositeNode() {
      return new TypeScriptNotNullExpressionImpl(this);
    }
  };

  /**
   * Unions every type in TYPESCRIPT_TYPES with the two Flow types listed, so a type node from
   * either dialect passes one membership check.
   */
  TokenSet TYPESCRIPT_OR_ES6_TYPES = TokenSet.orSet(
    TypeScriptElementTypes.TYPESCRIPT_TYPES,
    TokenSet.create(
      FlowJSElementTypes.MAYBE_TYPE,
      FlowJSElementTypes.FUNCTION_TYPE
    )
  );

  /**
   * Both destructuring forms come from the extended interface; the set lets a caller test for
   * either container at once.
   */
  TokenSet DESTRUCTURING_CONTAINERS = TokenSet.create(DESTRUCTURING_OBJECT, DESTRUCTURING_ARRAY);

  /**
   * Covers variable declarations from each dialect, including class and enum fields; its last
   * three members are exactly the members of ES6_CLASS_FIELDS below, so that set is a subset of
   * this one.
   */
  TokenSet BODY_VARIABLES = TokenSet.create(
    VARIABLE,
    ActionScriptElementTypes.LOCAL_VARIABLE,
    TypeScriptElementTypes.TYPESCRIPT_VARIABLE,
    ActionScriptElementTypes.VARIABLE,
    ES6ElementTypes.FIELD,
    TypeScriptElementTypes.TYPESCRIPT_FIELD,
    TypeScriptElementTypes.TYPESCRIPT_ENUM_FIELD
  );

  TokenSet ES6_CLASS_FIELDS = TokenSet.create(
      ES6ElementTypes.FIELD, TypeScriptElementTypes.TYPESCRIPT_FIELD, TypeScriptElementTypes.TYPESCRIPT_ENUM_FIELD);

  /**
   * Includes the ES6 decorator declaration alongside the plain, TypeScript, ActionScript and Flow
   * function declarations, so decorator declarations match every check made against this set or
   * against FUNCTIONS.
   */
  TokenSet FUNCTION_DECLARATIONS = TokenSet.create(
    FUNCTION_DECLARATION,
    TYPESCRIPT_FUNCTION,
    ActionScriptElementTypes.FUNCTION_DECLARATION,
    FlowJSElementTypes.FLOW_JS_FUNCTION,
    ES6StubElementTypes.ES6_DECORATOR_DECLARATION
  );

  TokenSet FUNCTION_EXPRESSIONS = TokenSet.create(FUNCTION_EXPRESSION, TYPESCRIPT_FUNCTION_EXPRESSION, ActionScriptElementTypes.FUNCTION_EXPRESSION, FlowJSElementTypes.FLOW_JS_FUNCTION_EXPRESSION);
  TokenSet FUNCTION_PROPERTIES = TokenSet.create(FUNCTION_PROPERTY, ES6ElementTypes.FUNCTION_PROPERTY, TYPESCRIPT_FUNCTION_PROPERTY);
  /**
   * Union of the three preceding sets: five declaration types, four expression types and three
   * property types, up to twelve in all.
   */
  TokenSet FUNCTIONS = TokenSet.orSet(FUNCTION_DECLARATIONS, FUNCTION_EXPRESSIONS, FUNCTION_PROPERTIES);

  /**
   * Every expression node type: the inline list joined with FUNCTION_EXPRESSIONS, NEW_EXPRESSIONS
   * and XML_LITERALS. A new expression type has to be added here or to one of those sets, or
   * checks against EXPRESSIONS will not count its nodes as expressions; EMPTY_EXPRESSION is
   * included, so an empty placeholder also counts.
   */
  TokenSet EXPRESSIONS = TokenSet.orSet(TokenSet.create(
    THIS_EXPRESSION, SHARP_THIS_SHORTHAND_EXPRESSION, SHARP_THIS_ACCESS_EXPRESSION, REFERENCE_EXPRESSION,
    LITERAL_EXPRESSION,
    PARENTHESIZED_EXPRESSION, ARRAY_LITERAL_EXPRESSION, OBJECT_LITERAL_EXPRESSION,
    ASSIGNMENT_EXPRESSION, CONDITIONAL_EXPRESSION,
    BINARY_EXPRESSION, PREFIX_EXPRESSION, THROW_EXPRESSION, POSTFIX_EXPRESSION, COMMA_EXPRESSION, INDEXED_PROPERTY_ACCESS_EXPRESSION,
    PIPE_EXPRESSION, CALL_EXPRESSION, DEFINITION_EXPRESSION, SUPER_EXPRESSION, LET_EXPRESSION,
    ARRAY_COMPREHENSION, STRING_TEMPLATE_EXPRESSION, GENERATOR_EXPRESSION, TYPE_ASSERTION, YIELD_EXPRESSION,
    ES6ElementTypes.CLASS_EXPRESSION, ES6ElementTypes.META_PROPERTY, ES6ElementTypes.DO_EXPRESSION, TYPE_AS_EXPRESSION, NOT_NULL_EXPRESSION, NashornJSElementTypes.HEREDOC,
    TYPESCRIPT_CLASS_EXPRESSION, FlowJSElementTypes.TYPE_CAST, FlowJSElementTypes.FLOW_JS_CLASS_EXPRESSION,
    ES6ElementTypes.BIND_EXPRESSION, SPREAD_EXPRESSION, ES6ElementTypes.IMPORT_CALL, ES6ElementTypes.TAGGED_TEMPLATE_EXPRESSION, EMPTY_EXPRESSION),
                                                      FUNCTION_EXPRESSIONS, NEW_EXPRESSIONS, XML_LITERALS);

  TokenSet PARAMETER_LISTS = TokenSet.create(PARAMETER_LIST, TypeScriptElementTypes.TYPESCRIPT_PARAMETER_LIST);
  TokenSet EXTENDS_LISTS = TokenSet.create(DEFAULT_EXTENDS_LIST, ES6_EXTENDS_LIST);
  /**
   * EXTENDS_LISTS plus IMPLEMENTS_LIST, for callers that treat both kinds of heritage clause
   * alike.
   */
  TokenSet EXTENDS_IMPLEMENTS_LISTS = TokenSet.create(DEFAULT_EXTENDS_LIST, ES6_EXTENDS_LIST, IMPLEMENTS_LIST);
  /**
   * Matches a plain var statement and an ES6 field statement with one check.
   */
  TokenSet VAR_STATEMENTS = TokenSet.create(VAR_STATEMENT, ES6ElementTypes.FIELD_STATEMENT);

  /**
   * Maps each of six embedded-content types to its module counterpart and returns any other type
   * unchanged, including one that is already a module variant, so a second call gives the same
   * result as the first. For example, TS_EMBEDDED_CONTENT yields TS_EMBEDDED_CONTENT_MODULE, while
   * BLOCK_STATEMENT comes back as is.
   */
  static IElementType toModuleContentType(@NotNull IElementType type) {
    // Checks run top to bottom and the first match returns; the known constant is the receiver of
    // equals, so the argument's own equals is never consulted.
    if ((EMBEDDED_CONTENT).equals(type)) return EMBEDDED_CONTENT_MODULE;
    if ((TS_EMBEDDED_CONTENT).equals(type)) return TS_EMBEDDED_CONTENT_MODULE;
    if ((TSX_EMBEDDED_CONTENT).equals(type)) return TSX_EMBEDDED_CONTENT_MODULE;
    if ((ES6_EMBEDDED_CONTENT).equals(type)) return ES6_EMBEDDED_CONTENT_MODULE;
    if ((JSX_EMBEDDED_CONTENT).equals(type)) return JSX_EMBEDDED_CONTENT_MODULE;
    if ((FLOW_EMBEDDED_CONTENT).equals(type)) return FLOW_EMBEDDED_CONTENT_MODULE;
    return type;
  }
}
