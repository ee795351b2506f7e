/*
 * Declares one shared instance of each element type that the JavaScript, TypeScript, ActionScript
 * and Flow parsers use to label syntax tree nodes. Most constants pair a stub class with a PSI
 * class, so the same object builds PSI from a parsed node, builds a light stub from PSI, and
 * rebuilds that stub from a stored stream. TokenSets group related types so callers can test
 * membership once instead of comparing against each constant. A few anonymous subclasses change
 * one behaviour of an existing type, such as which PSI class is built, whether a stub is made, or
 * which external id is reported.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ReferenceListStub;
import com.intellij.lang.ecmascript6.types.ES6ReferenceListElementType;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringArrayRestElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptNewExpressionImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSIncludeDirective;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSUseNamespaceDirective;
import com.intellij.lang.javascript.psi.impl.JSDestructuringArrayRestStub;
import com.intellij.lang.javascript.psi.impl.JSEmbeddedContentImpl;
import com.intellij.lang.javascript.psi.impl.JSSpreadExpressionImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.ES6DecoratorStub;
import com.intellij.lang.javascript.psi.stubs.JSAssignmentExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.lang.javascript.psi.stubs.JSAttributeNameValuePairStub;
import com.intellij.lang.javascript.psi.stubs.JSAttributeStub;
import com.intellij.lang.javascript.psi.stubs.JSCallExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSDefinitionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSDocCommentStub;
import com.intellij.lang.javascript.psi.stubs.JSEmbeddedContentStub;
import com.intellij.lang.javascript.psi.stubs.JSFunctionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSFunctionStub;
import com.intellij.lang.javascript.psi.stubs.JSImportStatementStub;
import com.intellij.lang.javascript.psi.stubs.JSIncludeDirectiveStub;
import com.intellij.lang.javascript.psi.stubs.JSLiteralExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceDeclarationStub;
import com.intellij.lang.javascript.psi.stubs.JSNewExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSObjectLiteralExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSPackageStatementStub;
import com.intellij.lang.javascript.psi.stubs.JSParameterListStub;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.stubs.JSPropertyStub;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListStub;
import com.intellij.lang.javascript.psi.stubs.JSReturnStatementStub;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.lang.javascript.psi.stubs.JSUseNamespaceDirectiveStub;
import com.intellij.lang.javascript.psi.stubs.JSVarStatementStub;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptCallSignatureStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEnumStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptInterfaceStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptModuleStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeAliasStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringArrayStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringObjectStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSEmbeddedContentStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSSpreadExpressionStubImpl;
import com.intellij.lang.javascript.types.ActionScriptAttributeListElementType;
import com.intellij.lang.javascript.types.ES6DecoratorElementType;
import com.intellij.lang.javascript.types.JSAssignmentExpressionElementType;
import com.intellij.lang.javascript.types.JSAttributeElementType;
import com.intellij.lang.javascript.types.JSAttributeListElementType;
import com.intellij.lang.javascript.types.JSAttributeNameValuePairType;
import com.intellij.lang.javascript.types.JSCallExpressionElementType;
import com.intellij.lang.javascript.types.JSClassElementType;
import com.intellij.lang.javascript.types.JSDefinitionExpressionElementType;
import com.intellij.lang.javascript.types.JSDestructuringArrayElementType;
import com.intellij.lang.javascript.types.JSDestructuringElementElementType;
import com.intellij.lang.javascript.types.JSDestructuringObjectElementType;
import com.intellij.lang.javascript.types.JSDestructuringParameterElementType;
import com.intellij.lang.javascript.types.JSDestructuringPropertyElementType;
import com.intellij.lang.javascript.types.JSDestructuringShorthandedPropertyElementType;
import com.intellij.lang.javascript.types.JSDocCommentElementType;
import com.intellij.lang.javascript.types.JSEmbeddedContentElementType;
import com.intellij.lang.javascript.types.JSEmbeddedExpressionElementType;
import com.intellij.lang.javascript.types.JSEmptyExpressionElementType;
import com.intellij.lang.javascript.types.JSFunctionElementType;
import com.intellij.lang.javascript.types.JSFunctionExpressionElementType;
import com.intellij.lang.javascript.types.JSFunctionPropertyElementType;
import com.intellij.lang.javascript.types.JSImportStatementElementType;
import com.intellij.lang.javascript.types.JSIncludeDirectiveElementType;
import com.intellij.lang.javascript.types.JSLiteralExpressionElementType;
import com.intellij.lang.javascript.types.JSNamespaceDeclarationElementType;
import com.intellij.lang.javascript.types.JSNewExpressionElementType;
import com.intellij.lang.javascript.types.JSObjectLiteralExpressionElementType;
import com.intellij.lang.javascript.types.JSPackageStatementElementType;
import com.intellij.lang.javascript.types.JSParameterElementType;
import com.intellij.lang.javascript.types.JSParameterListElementType;
import com.intellij.lang.javascript.types.JSPropertyElementType;
import com.intellij.lang.javascript.types.JSReferenceListElementType;
import com.intellij.lang.javascript.types.JSReferenceListMemberElementType;
import com.intellij.lang.javascript.types.JSReturnStatementElementType;
import com.intellij.lang.javascript.types.JSSpreadExpressionElementType;
import com.intellij.lang.javascript.types.JSStringTemplateExpressionElementType;
import com.intellij.lang.javascript.types.JSUseNamespaceDirectiveType;
import com.intellij.lang.javascript.types.JSVarStatementElementType;
import com.intellij.lang.javascript.types.JSVariableElementType;
import com.intellij.lang.javascript.types.TypeScriptCallSignatureElementType;
import com.intellij.lang.javascript.types.TypeScriptClassElementType;
import com.intellij.lang.javascript.types.TypeScriptClassExpressionElementType;
import com.intellij.lang.javascript.types.TypeScriptEmbeddedContentElementType;
import com.intellij.lang.javascript.types.TypeScriptEnumElementType;
import com.intellij.lang.javascript.types.TypeScriptFunctionElementType;
import com.intellij.lang.javascript.types.TypeScriptFunctionExpressionElementType;
import com.intellij.lang.javascript.types.TypeScriptFunctionPropertyElementType;
import com.intellij.lang.javascript.types.TypeScriptFunctionSignatureElementType;
import com.intellij.lang.javascript.types.TypeScriptInterfaceElementType;
import com.intellij.lang.javascript.types.TypeScriptModuleElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeAliasElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

/**
 * Interface fields are implicitly public, static and final, so every constant below is created
 * exactly once, when the interface is first initialized. Parsers and PSI code compare node types
 * against these instances by identity. Each constant must therefore be reused rather than
 * re-created. A second instance built elsewhere would not equal the one stored here.
 */
public interface JSStubElementTypes {

  /**
   * The declared type JSStubElementType<stub, PSI> ties each constant to its stub and PSI classes.
   * Callers that read stubs or build PSI through it get typed results without casts.
   */
  JSStubElementType<JSFunctionStub<JSFunction>, JSFunction> FUNCTION_DECLARATION = new JSFunctionElementType();
  JSStubElementType<JSParameterListStub, JSParameterList> PARAMETER_LIST = new JSParameterListElementType();
  JSStubElementType<JSParameterStub, JSParameter> FORMAL_PARAMETER = new JSParameterElementType();
  JSStubElementType<JSVariableStub<JSVariable>, JSVariable> VARIABLE = new JSVariableElementType();
  JSStubElementType<JSAttributeStub, JSAttribute> ATTRIBUTE = new JSAttributeElementType();
  JSStubElementType<JSAttributeNameValuePairStub, JSAttributeNameValuePair> ATTRIBUTE_NAME_VALUE_PAIR = new JSAttributeNameValuePairType();
  JSStubElementType<JSAttributeListStub, JSAttributeList> ATTRIBUTE_LIST = new JSAttributeListElementType();
  /**
   * The declared type is JSAttributeListElementType, so the ActionScript variant is a subclass of
   * that type. Code that accepts the general attribute-list type also accepts this one, yet the
   * two constants remain distinct instances, and node-type checks must use ATTRIBUTE_LISTS to
   * match both.
   */
  JSAttributeListElementType ACTION_SCRIPT_ATTRIBUTE_LIST = new ActionScriptAttributeListElementType();
  JSStubElementType<JSPackageStatementStub, JSPackageStatement> PACKAGE_STATEMENT = new JSPackageStatementElementType();
  JSStubElementType<JSImportStatementStub, JSImportStatement> IMPORT_STATEMENT = new JSImportStatementElementType();
  /**
   * Declared with its concrete class rather than the generic stub interface, so callers can reach
   * methods that only JSClassElementType provides.
   */
  JSClassElementType CLASS = new JSClassElementType();
  /**
   * DEFAULT_EXTENDS_LIST and IMPLEMENTS_LIST are built from the same class and differ only in the
   * name passed to the constructor. They are still separate instances, so an extends list never
   * matches an implements-list check.
   */
  JSReferenceListElementType DEFAULT_EXTENDS_LIST = new JSReferenceListElementType("EXTENDS_LIST");
  JSReferenceListMemberElementType EXTENDS_LIST_MEMBER = new JSReferenceListMemberElementType();
  /**
   * ES6 code gets its own extends-list type with its own stub and PSI classes, separate from
   * DEFAULT_EXTENDS_LIST. Callers that look for an extends clause in any dialect must check both.
   */
  JSStubElementType<ES6ReferenceListStub, ES6ReferenceList> ES6_EXTENDS_LIST = new ES6ReferenceListElementType();
  /**
   * Shares JSReferenceListElementType with DEFAULT_EXTENDS_LIST. The generic type here exposes
   * JSReferenceListStub<JSReferenceList> for typed stub access.
   */
  JSStubElementType<JSReferenceListStub<JSReferenceList>, JSReferenceList> IMPLEMENTS_LIST = new JSReferenceListElementType("IMPLEMENTS_LIST");
  JSStubElementType<JSUseNamespaceDirectiveStub, JSUseNamespaceDirective> USE_NAMESPACE_DIRECTIVE = new JSUseNamespaceDirectiveType();
  JSStubElementType<JSIncludeDirectiveStub, JSIncludeDirective> INCLUDE_DIRECTIVE = new JSIncludeDirectiveElementType();
  JSStubElementType<JSNamespaceDeclarationStub, JSNamespaceDeclaration> NAMESPACE_DECLARATION = new JSNamespaceDeclarationElementType();
  /**
   * The class declaration and the class expression take their names as explicit constructor
   * arguments. Both are declared with their concrete classes, so class-specific methods stay
   * reachable.
   */
  TypeScriptClassElementType TYPESCRIPT_CLASS = new TypeScriptClassElementType("TYPESCRIPT_CLASS");
  TypeScriptClassExpressionElementType TYPESCRIPT_CLASS_EXPRESSION = new TypeScriptClassExpressionElementType("TYPESCRIPT_CLASS_EXPRESSION");
  JSStubElementType<TypeScriptInterfaceStub, TypeScriptInterface> TYPESCRIPT_INTERFACE = new TypeScriptInterfaceElementType();
  JSStubElementType<TypeScriptEnumStub, TypeScriptEnum> TYPESCRIPT_ENUM = new TypeScriptEnumElementType();
  JSStubElementType<TypeScriptTypeAliasStub, TypeScriptTypeAlias> TYPESCRIPT_TYPE_ALIAS = new TypeScriptTypeAliasElementType();
  JSStubElementType<TypeScriptModuleStub, TypeScriptModule> TYPESCRIPT_MODULE = new TypeScriptModuleElementType();
  JSStubElementType<TypeScriptCallSignatureStub, TypeScriptCallSignature> CALL_SIGNATURE = new TypeScriptCallSignatureElementType();
  /**
   * Function signatures receive an explicit name argument, unlike TYPESCRIPT_FUNCTION on the next
   * lines. Both produce their own stub and PSI types.
   */
  JSStubElementType<TypeScriptFunctionSignatureStub, TypeScriptFunctionSignature> FUNCTION_SIGNATURE = new TypeScriptFunctionSignatureElementType("FUNCTION_SIGNATURE");
  JSStubElementType<TypeScriptFunctionStub<TypeScriptFunction>, TypeScriptFunction> TYPESCRIPT_FUNCTION = new TypeScriptFunctionElementType();
  JSStubElementType<TypeScriptFunctionExpressionStub, TypeScriptFunctionExpression> TYPESCRIPT_FUNCTION_EXPRESSION = new TypeScriptFunctionExpressionElementType();
  TypeScriptFunctionPropertyElementType TYPESCRIPT_FUNCTION_PROPERTY = new TypeScriptFunctionPropertyElementType();
  JSStubElementType<ES6DecoratorStub, ES6Decorator> ES6_DECORATOR = new ES6DecoratorElementType();

  /**
   * The statement and expression types from here onward are stub-backed as well. Their nodes can
   * be answered from stubs without a full reparse of the file.
   */
  JSStubElementType<JSVarStatementStub, JSVarStatement> VAR_STATEMENT = new JSVarStatementElementType();
  JSStubElementType<JSFunctionExpressionStub<JSFunctionExpression>, JSFunctionExpression> FUNCTION_EXPRESSION =
    new JSFunctionExpressionElementType();
  JSStubElementType<JSPropertyStub, JSProperty> PROPERTY = new JSPropertyElementType();
  JSStubElementType<JSDefinitionExpressionStub, JSDefinitionExpression> DEFINITION_EXPRESSION = new JSDefinitionExpressionElementType();
  JSStubElementType<JSLiteralExpressionStub, JSLiteralExpression> LITERAL_EXPRESSION = new JSLiteralExpressionElementType();
  /**
   * Uses the same stub class and PSI interface as LITERAL_EXPRESSION, so template strings and
   * plain literals read the same way through stubs. Their element types still differ, so a
   * node-type check must name the one it wants.
   */
  JSStubElementType<JSLiteralExpressionStub, JSLiteralExpression> STRING_TEMPLATE_EXPRESSION = new JSStringTemplateExpressionElementType();
  JSStubElementType<JSDocCommentStub, JSDocComment> DOC_COMMENT = new JSDocCommentElementType();
  JSStubElementType<JSCallExpressionStub, JSCallExpression> CALL_EXPRESSION = new JSCallExpressionElementType();
  JSStubElementType<JSNewExpressionStub, JSNewExpression> NEW_EXPRESSION = new JSNewExpressionElementType();
  JSStubElementType<JSObjectLiteralExpressionStub, JSObjectLiteralExpression>
    OBJECT_LITERAL_EXPRESSION = new JSObjectLiteralExpressionElementType();
  JSStubElementType<JSAssignmentExpressionStub, JSAssignmentExpression>
    ASSIGNMENT_EXPRESSION = new JSAssignmentExpressionElementType();
  JSStubElementType<JSReturnStatementStub, JSReturnStatement> RETURN_STATEMENT = new JSReturnStatementElementType();

  /**
   * Assigned from a diamond constructor to a variable of the concrete class, so this type is used
   * through that class rather than through the JSStubElementType interface.
   */
  JSDestructuringElementElementType DESTRUCTURING_ELEMENT = new JSDestructuringElementElementType<>();
  JSStubElementType<JSDestructuringObjectStubImpl, JSDestructuringObject> DESTRUCTURING_OBJECT = new JSDestructuringObjectElementType();
  JSStubElementType<JSDestructuringArrayStubImpl, JSDestructuringArray> DESTRUCTURING_ARRAY = new JSDestructuringArrayElementType();
  JSStubElementType<JSDestructuringArrayRestStub, JSDestructuringArrayRestElement>
    DESTRUCTURING_ARRAY_REST = new JSDestructuringArrayRestElementType();
  /**
   * Both destructuring property kinds use the generic JSStubElement as their stub. They need no
   * dedicated stub class.
   */
  JSStubElementType<JSStubElement<JSDestructuringProperty>, JSDestructuringProperty> DESTRUCTURING_PROPERTY = new JSDestructuringPropertyElementType();
  JSStubElementType<JSStubElement<JSDestructuringShorthandedProperty>, JSDestructuringShorthandedProperty> DESTRUCTURING_SHORTHANDED_PROPERTY = new JSDestructuringShorthandedPropertyElementType();
  /**
   * The PSI parameter is the implementation class JSSpreadExpressionImpl rather than an interface,
   * so stubs of this type resolve directly to that class.
   */
  JSStubElementType<JSSpreadExpressionStubImpl, JSSpreadExpressionImpl> SPREAD_EXPRESSION = new JSSpreadExpressionElementType();

  /**
   * Java forbids forward references in these initializers. The two property types must therefore
   * stay declared above this set, or the interface will not compile.
   */
  TokenSet DESTRUCTURING_PROPERTIES = TokenSet.create(DESTRUCTURING_PROPERTY, DESTRUCTURING_SHORTHANDED_PROPERTY);

  /**
   * Groups the general and ActionScript attribute lists. One contains() call then matches either
   * kind, which a single == comparison cannot do.
   */
  TokenSet ATTRIBUTE_LISTS = TokenSet.create(ATTRIBUTE_LIST, ACTION_SCRIPT_ATTRIBUTE_LIST);

  /**
   * Declared with its concrete class, like DESTRUCTURING_ELEMENT, so callers reach its own methods
   * directly.
   */
  JSDestructuringParameterElementType DESTRUCTURING_PARAMETER = new JSDestructuringParameterElementType();
  /**
   * The twelve embedded-content types below each pair a dialect language with a distinct string
   * argument. Six are module variants whose string starts with "MOD_". The first argument is null
   * here and for EMBEDDED_CONTENT_MODULE, which appear to be the plain JavaScript forms.
   * TypeScript and TSX use the TypeScript-specific subclass, and the others use
   * JSEmbeddedContentElementType.
   */
  IElementType EMBEDDED_CONTENT = new JSEmbeddedContentElementType(null, "");
  IElementType JSX_EMBEDDED_CONTENT = new JSEmbeddedContentElementType(JavaScriptSupportLoader.JSX_HARMONY, "JSX_");
  IElementType TS_EMBEDDED_CONTENT = new TypeScriptEmbeddedContentElementType(JavaScriptSupportLoader.TYPESCRIPT, "TS_");
  IElementType TSX_EMBEDDED_CONTENT = new TypeScriptEmbeddedContentElementType(JavaScriptSupportLoader.TYPESCRIPT_JSX, "TSX_");
  IElementType ES6_EMBEDDED_CONTENT = new JSEmbeddedContentElementType(JavaScriptSupportLoader.ECMA_SCRIPT_6, "ES6_");
  IElementType FLOW_EMBEDDED_CONTENT = new JSEmbeddedContentElementType(JavaScriptSupportLoader.FLOW_JS, "FLOW_");
  /**
   * Module variants repeat the same six language choices as the lines above, with "MOD_" prepended
   * to each string. For example, JavaScriptSupportLoader.TYPESCRIPT appears with "TS_" and with
   * "MOD_TS_". The string arguments must stay distinct so each constant remains separately
   * identifiable.
   */
  IElementType EMBEDDED_CONTENT_MODULE = new JSEmbeddedContentElementType(null, "MOD_");
  IElementType JSX_EMBEDDED_CONTENT_MODULE = new JSEmbeddedContentElementType(JavaScriptSupportLoader.JSX_HARMONY, "MOD_JSX_");
  IElementType TS_EMBEDDED_CONTENT_MODULE = new TypeScriptEmbeddedContentElementType(JavaScriptSupportLoader.TYPESCRIPT, "MOD_TS_");
  IElementType TSX_EMBEDDED_CONTENT_MODULE = new TypeScriptEmbeddedContentElementType(JavaScriptSupportLoader.TYPESCRIPT_JSX, "MOD_TSX_");
  IElementType ES6_EMBEDDED_CONTENT_MODULE = new JSEmbeddedContentElementType(JavaScriptSupportLoader.ECMA_SCRIPT_6, "MOD_ES6_");
  IElementType FLOW_EMBEDDED_CONTENT_MODULE = new JSEmbeddedContentElementType(JavaScriptSupportLoader.FLOW_JS, "MOD_FLOW_");
  /**
   * An anonymous subclass that gives embedded expressions full stub support. It builds PSI from a
   * node, builds a stub from PSI, and rebuilds a stub from a stream, all using the
   * embedded-content classes.
   */
  IElementType EMBEDDED_EXPRESSION = new JSStubElementType<JSEmbeddedContentStub, JSEmbeddedContent>("EMBEDDED_EXPRESSION") {

    @NotNull
    @Override
    public PsiElement construct(ASTNode node) {
      return new JSEmbeddedContentImpl(node);
    }

    @NotNull
    @Override
    public JSEmbeddedContentStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) {
      return new JSEmbeddedContentStubImpl(dataStream, parentStub, this);
    }

    @NotNull
    @Override
    public JSEmbeddedContentStub createStub(@NotNull JSEmbeddedContent psi, StubElement parentStub) {
      return new JSEmbeddedContentStubImpl(psi, parentStub, this);
    }
  };

  /**
   * Declared with its concrete class, so callers can use this type's own methods.
   */
  JSEmptyExpressionElementType EMPTY_EXPRESSION = new JSEmptyExpressionElementType();

  /**
   * Reuses the behaviour of JSNewExpressionElementType but overrides three methods. It builds
   * TypeScript-specific PSI, reports a distinct external id, and never produces stubs.
   */
  IElementType TYPESCRIPT_NEW_EXPRESSION = new JSNewExpressionElementType() {
    @Override
    public JSElement construct(ASTNode node) {
      return new TypeScriptNewExpressionImpl(node);
    }

    @NotNull
    @Override
    public String getExternalId() {
      return "TS:" + super.getExternalId();
    }

    @Override
    public boolean shouldCreateStub(final ASTNode node) {
      return false;
    }
  };

  /**
   * Assigned from a diamond constructor to a variable of the concrete class, like
   * DESTRUCTURING_ELEMENT and FUNCTION_PROPERTY's TypeScript counterpart above.
   */
  JSFunctionPropertyElementType FUNCTION_PROPERTY = new JSFunctionPropertyElementType<>();

  /**
   * Two embedded-expression types that share one class and differ only in the name passed to the
   * constructor. Node-type checks must name the specific constant they mean.
   */
  IElementType XML_JS_SCRIPT = new JSEmbeddedExpressionElementType("XML_JS_SCRIPT");
  IElementType XML_JS_GENERIC_ARG_SCRIPT = new JSEmbeddedExpressionElementType("XML_JS_GENERIC_ARG_SCRIPT");
}
