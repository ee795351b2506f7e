package com.intellij.lang.javascript;

import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.tree.TokenSet;

/**
 * Groups of element types across all JavaScript dialects (plain JavaScript, ECMAScript 6,
 * TypeScript, Flow, ActionScript), so that tree walkers find e.g. every kind of statement or
 * variable without knowing the dialect of the file.
 */
public final class JSExtendedLanguagesTokenSetProvider {
  /**
   * Same instance as JSElementTypes.EXPRESSIONS; dialect expressions count only as far as that set
   * lists them.
   */
  public static final TokenSet EXPRESSIONS = JSElementTypes.EXPRESSIONS;

  /**
   * Interfaces and enums count as classes here, so code walking CLASSES meets them too.
   */
  public static final TokenSet CLASSES = TokenSet.create(
    JSStubElementTypes.CLASS, ES6StubElementTypes.CLASS, ES6StubElementTypes.CLASS_EXPRESSION,
    JSStubElementTypes.TYPESCRIPT_CLASS, JSStubElementTypes.TYPESCRIPT_CLASS_EXPRESSION, JSStubElementTypes.TYPESCRIPT_INTERFACE,
    JSStubElementTypes.TYPESCRIPT_ENUM, FlowJSElementTypes.FLOW_JS_CLASS, FlowJSElementTypes.FLOW_JS_CLASS_EXPRESSION);

  /**
   * TypeScript modules and Flow module declarations; both also open scopes through SCOPE_ELEMENTS.
   */
  public static final TokenSet MODULES = TokenSet.create(JSStubElementTypes.TYPESCRIPT_MODULE, FlowJSElementTypes.MODULE);

  /**
   * A destructuring parameter is both a parameter and a destructuring element, so it sits in both
   * sets.
   */
  public static final TokenSet PARAMETERS = TokenSet.create(
    JSStubElementTypes.FORMAL_PARAMETER, TypeScriptElementTypes.TYPESCRIPT_PARAMETER, JSStubElementTypes.DESTRUCTURING_PARAMETER);

  /**
   * Every variable declaration: those of a body and the parameters (a catch parameter among them).
   */
  public static final TokenSet VARIABLES = TokenSet.orSet(JSElementTypes.BODY_VARIABLES, PARAMETERS);

  public static final TokenSet DESTRUCTURING_ELEMENTS = TokenSet.create(
    JSStubElementTypes.DESTRUCTURING_ELEMENT, JSStubElementTypes.DESTRUCTURING_PARAMETER);

  /**
   * Everything that may carry an initializer after "=": variables, parameters and the parts of
   * destructuring patterns.
   */
  public static final TokenSet INITIALIZER_OWNERS = TokenSet.orSet(
    VARIABLES, PARAMETERS, DESTRUCTURING_ELEMENTS,
    TokenSet.create(JSStubElementTypes.DESTRUCTURING_ARRAY_REST, JSStubElementTypes.DESTRUCTURING_PROPERTY,
                    JSStubElementTypes.DESTRUCTURING_SHORTHANDED_PROPERTY));

  /**
   * Object-literal members of both plain and ES6 stub types, including functions written as
   * properties.
   */
  public static final TokenSet PROPERTIES = TokenSet.create(
    JSStubElementTypes.PROPERTY, JSStubElementTypes.FUNCTION_PROPERTY, JSStubElementTypes.TYPESCRIPT_FUNCTION_PROPERTY,
    ES6StubElementTypes.PROPERTY, ES6StubElementTypes.FUNCTION_PROPERTY, ES6StubElementTypes.ASSIGNMENT_PROPERTY);

  /**
   * ActionScript conditional-compilation blocks count as blocks, so block-level handling reaches
   * them as well.
   */
  public static final TokenSet BLOCK_STATEMENTS = TokenSet.create(
    JSElementTypes.BLOCK_STATEMENT, ActionScriptElementTypes.CONDITIONAL_COMPILE_BLOCK_STATEMENT);

  public static final TokenSet CASE_CLAUSES = TokenSet.create(JSElementTypes.CASE_CLAUSE);

  /**
   * Declarations that stand as statements (classes, interfaces, enums, imports, exports, modules)
   * are listed so walkers over statements reach them. Function declarations are added only in
   * SOURCE_ELEMENTS.
   */
  public static final TokenSet STATEMENTS = TokenSet.orSet(
    BLOCK_STATEMENTS,
    TokenSet.create(
      JSElementTypes.LABELED_STATEMENT, JSElementTypes.EXPRESSION_STATEMENT, JSElementTypes.DEBUGGER_STATEMENT,
      JSElementTypes.LET_STATEMENT, JSElementTypes.EMPTY_STATEMENT, JSElementTypes.IF_STATEMENT, JSElementTypes.CONTINUE_STATEMENT,
      JSElementTypes.BREAK_STATEMENT, JSElementTypes.WITH_STATEMENT, JSElementTypes.THROW_STATEMENT, JSElementTypes.TRY_STATEMENT,
      JSElementTypes.SWITCH_STATEMENT, JSElementTypes.FOR_STATEMENT, JSElementTypes.FOR_IN_STATEMENT, JSElementTypes.WHILE_STATEMENT,
      JSElementTypes.DOWHILE_STATEMENT, JSStubElementTypes.RETURN_STATEMENT, JSStubElementTypes.VAR_STATEMENT,
      ES6StubElementTypes.FIELD_STATEMENT, JSStubElementTypes.PACKAGE_STATEMENT, JSStubElementTypes.IMPORT_STATEMENT,
      JSStubElementTypes.USE_NAMESPACE_DIRECTIVE, JSStubElementTypes.INCLUDE_DIRECTIVE, JSStubElementTypes.NAMESPACE_DECLARATION,
      JSStubElementTypes.CLASS, ES6StubElementTypes.CLASS, ES6StubElementTypes.EXPORT_DEFAULT_ASSIGNMENT,
      ES6StubElementTypes.EXPORT_DECLARATION, ES6StubElementTypes.IMPORT_DECLARATION, JSStubElementTypes.TYPESCRIPT_CLASS,
      JSStubElementTypes.TYPESCRIPT_INTERFACE, JSStubElementTypes.TYPESCRIPT_ENUM, JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS,
      JSStubElementTypes.TYPESCRIPT_MODULE, TypeScriptElementTypes.IMPORT_STATEMENT, TypeScriptElementTypes.EXPORT_ASSIGNMENT,
      TypeScriptElementTypes.TYPESCRIPT_GLOBAL_MODULE_EXPORT, FlowJSElementTypes.FLOW_JS_CLASS, FlowJSElementTypes.MODULE,
      FlowJSElementTypes.DECLARE_EXPORT_DECLARATION));

  /**
   * What a file or a block may hold: statements and function declarations.
   */
  public static final TokenSet SOURCE_ELEMENTS = TokenSet.orSet(STATEMENTS, JSElementTypes.FUNCTION_DECLARATIONS);

  /**
   * Elements that open a scope of their own for the names declared inside.
   */
  public static final TokenSet SCOPE_ELEMENTS = TokenSet.orSet(
    JSElementTypes.FUNCTIONS, CLASSES, MODULES, TokenSet.create(JSElementTypes.CATCH_BLOCK));

  /**
   * Every embedded-script content type, module variants included; MODULE_EMBEDDED_CONTENTS must
   * stay a subset of this set.
   */
  public static final TokenSet EMBEDDED_CONTENTS = TokenSet.create(
    JSStubElementTypes.EMBEDDED_CONTENT, JSStubElementTypes.JSX_EMBEDDED_CONTENT, JSStubElementTypes.TS_EMBEDDED_CONTENT,
    JSStubElementTypes.TSX_EMBEDDED_CONTENT, JSStubElementTypes.ES6_EMBEDDED_CONTENT, JSStubElementTypes.FLOW_EMBEDDED_CONTENT,
    JSStubElementTypes.EMBEDDED_CONTENT_MODULE, JSStubElementTypes.JSX_EMBEDDED_CONTENT_MODULE,
    JSStubElementTypes.TS_EMBEDDED_CONTENT_MODULE, JSStubElementTypes.TSX_EMBEDDED_CONTENT_MODULE,
    JSStubElementTypes.ES6_EMBEDDED_CONTENT_MODULE, JSStubElementTypes.FLOW_EMBEDDED_CONTENT_MODULE);

  /**
   * The embedded script contents that are ECMAScript modules (script tags of type "module").
   */
  public static final TokenSet MODULE_EMBEDDED_CONTENTS = TokenSet.create(
    JSStubElementTypes.EMBEDDED_CONTENT_MODULE, JSStubElementTypes.JSX_EMBEDDED_CONTENT_MODULE,
    JSStubElementTypes.TS_EMBEDDED_CONTENT_MODULE, JSStubElementTypes.TSX_EMBEDDED_CONTENT_MODULE,
    JSStubElementTypes.ES6_EMBEDDED_CONTENT_MODULE, JSStubElementTypes.FLOW_EMBEDDED_CONTENT_MODULE);

  /**
   * Includes the argument list of an E4X filter query, so argument walkers see both kinds.
   */
  public static final TokenSet ARGUMENT_LISTS = TokenSet.create(JSElementTypes.ARGUMENT_LIST, JSElementTypes.E4X_FILTER_QUERY_ARGUMENT_LIST);

  /**
   * Same instance as in JSTokenTypes; a change there changes this set too.
   */
  public static final TokenSet ASSIGNMENT_OPERATIONS = JSTokenTypes.ASSIGNMENT_OPERATIONS;

  public static final TokenSet OPERATIONS = JSTokenTypes.OPERATIONS;

  /**
   * Tokens whose text the word index does not scan as code: markup of XML literals and regular
   * expressions.
   */
  public static final TokenSet SKIP_WORDS_SCAN_SET = TokenSet.orSet(JSTokenTypes.XML_TOKENS, TokenSet.create(JSTokenTypes.REGEXP_LITERAL));

  private JSExtendedLanguagesTokenSetProvider() {
  }
}
