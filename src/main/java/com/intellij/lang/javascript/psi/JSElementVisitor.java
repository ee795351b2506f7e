/*
 * Routes each kind of JavaScript, ES6 and TypeScript element along a chain of default visit
 * methods that mostly follows the interface hierarchy, so a subclass can override a method at any
 * level and catch every more specific kind whose own method it leaves alone. Statement kinds pass
 * through visitJSStatement, expression kinds through visitJSExpression and TypeScript type kinds
 * through visitJSTypeDeclaration, and these all reach visitJSElement, which hands over to the
 * platform's visitElement; files take visitFile instead. The function-like visits first ask
 * visitAsFunction, the one hook here whose answer can stop a chain early. An override that does
 * not call super cuts the chain for that kind and for every kind routed through it. The class has
 * no instance state.
 */
package com.intellij.lang.javascript.psi;

import com.intellij.lang.ecmascript6.psi.ES6AssignmentProperty;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6DoExpression;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.psi.ES6NamespaceImportExport;
import com.intellij.lang.ecmascript6.psi.Es6MetaProperty;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexedAccessType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNamedGenericArgumentType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptParenthesizedType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSpreadType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSIncludeDirective;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSUseNamespaceDirective;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Visits the elements of the JavaScript tree: each visit method by default passes the element on
 * to the visit method of the more general kind, down to visitJSElement and visitElement.
 */
public class JSElementVisitor extends PsiElementVisitor {
  /**
   * A visitor that does nothing.
   */
  public static final JSElementVisitor NOP_ELEMENT_VISITOR = new JSElementVisitor() {
  };

  /**
   * Common end of the chains for non-file elements; overriding it catches any element whose more
   * specific visits keep their defaults.
   */
  public void visitJSElement(@NotNull JSElement node) {
    // Hands the element to the platform visitor's general method, the last default step.
    visitElement(node);
  }

  /**
   * Called by the visit methods of function declarations, expressions and properties before they
   * pass the function on to the general visit; true ends the visit of the function, so that a
   * recursive visitor does not go into it.
   */
  public boolean visitAsFunction(@NotNull JSFunction function) {
    // The default false lets function declarations, expressions and properties go on down their
    // chains.
    return false;
  }

  /**
   * Statement kinds that keep their defaults end here, e.g. visitJSIfStatement, then this, then
   * visitJSElement.
   */
  public void visitJSStatement(@NotNull JSStatement node) {
    visitJSElement(node);
  }

  /**
   * Expression kinds meet here before visitJSElement; e.g. visitJSNewExpression passes through
   * visitJSCallExpression first, then this.
   */
  public void visitJSExpression(@NotNull JSExpression node) {
    visitJSElement(node);
  }

  /**
   * Files take the platform's visitFile route, not visitJSElement, so an override of
   * visitJSElement does not see them.
   */
  public void visitJSFile(@NotNull JSFile node) {
    visitFile(node);
  }

  /**
   * Embedded content is neither a statement nor an expression here, so it goes straight to
   * visitJSElement.
   */
  public void visitJSEmbeddedContent(@NotNull JSEmbeddedContent node) {
    visitJSElement(node);
  }

  /**
   * Blocks are visited by this name, not visitJSBlockStatement, and go on as statements.
   */
  public void visitJSBlock(@NotNull JSBlockStatement node) {
    visitJSStatement(node);
  }

  public void visitJSEmptyStatement(@NotNull JSEmptyStatement node) {
    visitJSStatement(node);
  }

  public void visitJSExpressionStatement(@NotNull JSExpressionStatement node) {
    visitJSStatement(node);
  }

  public void visitJSVarStatement(@NotNull JSVarStatement node) {
    visitJSStatement(node);
  }

  public void visitJSIfStatement(@NotNull JSIfStatement node) {
    visitJSStatement(node);
  }

  /**
   * Shared step for the do-while, while, for and for-in visits below; override it to treat all
   * four alike.
   */
  public void visitJSLoopStatement(@NotNull JSLoopStatement node) {
    visitJSStatement(node);
  }

  /**
   * A do-while statement runs this, then visitJSLoopStatement, visitJSStatement, visitJSElement
   * and visitElement: five steps by default.
   */
  public void visitJSDoWhileStatement(@NotNull JSDoWhileStatement node) {
    visitJSLoopStatement(node);
  }

  public void visitJSWhileStatement(@NotNull JSWhileStatement node) {
    visitJSLoopStatement(node);
  }

  public void visitJSForStatement(@NotNull JSForStatement node) {
    visitJSLoopStatement(node);
  }

  public void visitJSForInStatement(@NotNull JSForInStatement node) {
    visitJSLoopStatement(node);
  }

  public void visitJSContinueStatement(@NotNull JSContinueStatement node) {
    visitJSStatement(node);
  }

  public void visitJSBreakStatement(@NotNull JSBreakStatement node) {
    visitJSStatement(node);
  }

  public void visitJSReturnStatement(@NotNull JSReturnStatement node) {
    visitJSStatement(node);
  }

  public void visitJSWithStatement(@NotNull JSWithStatement node) {
    visitJSStatement(node);
  }

  public void visitJSLabeledStatement(@NotNull JSLabeledStatement node) {
    visitJSStatement(node);
  }

  public void visitJSSwitchStatement(@NotNull JSSwitchStatement node) {
    visitJSStatement(node);
  }

  public void visitJSThrowStatement(@NotNull JSThrowStatement node) {
    visitJSStatement(node);
  }

  public void visitJSTryStatement(@NotNull JSTryStatement node) {
    visitJSStatement(node);
  }

  public void visitJSDebuggerStatement(@NotNull JSDebuggerStatement node) {
    visitJSStatement(node);
  }

  /**
   * Case clauses skip visitJSStatement and go straight to visitJSElement.
   */
  public void visitJSCaseClause(@NotNull JSCaseClause node) {
    visitJSElement(node);
  }

  /**
   * Catch blocks are not routed as statements, so visitJSElement is the next step after this.
   */
  public void visitJSCatchBlock(@NotNull JSCatchBlock node) {
    visitJSElement(node);
  }

  /**
   * Asks visitAsFunction first; a true answer returns before visitJSElement, so nothing further in
   * the chain runs. Declarations go to visitJSElement, not visitJSStatement.
   */
  public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
    if (visitAsFunction(node)) return;
    visitJSElement(node);
  }

  /**
   * After the visitAsFunction check, function expressions go on as expressions, so a
   * visitJSExpression override sees them.
   */
  public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
    if (visitAsFunction(node)) return;
    visitJSExpression(node);
  }

  /**
   * Shared step for plain properties, function properties and ES6 assignment properties; a
   * function property skips it when visitAsFunction answers true.
   */
  public void visitJSProperty(@NotNull JSProperty node) {
    visitJSElement(node);
  }

  /**
   * Checks visitAsFunction before treating the function property as a property.
   */
  public void visitJSFunctionProperty(@NotNull JSFunctionProperty node) {
    if (visitAsFunction(node)) return;
    visitJSProperty(node);
  }

  /**
   * Shared step for local variables and parameters before visitJSElement.
   */
  public void visitJSVariable(@NotNull JSVariable node) {
    visitJSElement(node);
  }

  public void visitJSLocalVariable(@NotNull JSLocalVariable node) {
    visitJSVariable(node);
  }

  public void visitJSParameter(@NotNull JSParameter node) {
    visitJSVariable(node);
  }

  public void visitJSParameterList(@NotNull JSParameterList node) {
    visitJSElement(node);
  }

  public void visitJSArgumentList(@NotNull JSArgumentList node) {
    visitJSElement(node);
  }

  public void visitJSReferenceExpression(@NotNull JSReferenceExpression node) {
    visitJSExpression(node);
  }

  public void visitJSCallExpression(@NotNull JSCallExpression node) {
    visitJSExpression(node);
  }

  /**
   * A new expression passes through visitJSCallExpression, so an override there also sees each new
   * expression unless this method is overridden too.
   */
  public void visitJSNewExpression(@NotNull JSNewExpression node) {
    visitJSCallExpression(node);
  }

  public void visitJSIndexedPropertyAccessExpression(@NotNull JSIndexedPropertyAccessExpression node) {
    visitJSExpression(node);
  }

  public void visitJSLiteralExpression(@NotNull JSLiteralExpression node) {
    visitJSExpression(node);
  }

  /**
   * String templates are treated as literals by default, reaching visitJSLiteralExpression and
   * then visitJSExpression.
   */
  public void visitJSStringTemplateExpression(@NotNull JSStringTemplateExpression node) {
    visitJSLiteralExpression(node);
  }

  public void visitJSArrayLiteralExpression(@NotNull JSArrayLiteralExpression node) {
    visitJSExpression(node);
  }

  public void visitJSObjectLiteralExpression(@NotNull JSObjectLiteralExpression node) {
    visitJSExpression(node);
  }

  public void visitJSParenthesizedExpression(@NotNull JSParenthesizedExpression node) {
    visitJSExpression(node);
  }

  public void visitJSPrefixExpression(@NotNull JSPrefixExpression node) {
    visitJSExpression(node);
  }

  public void visitJSPostfixExpression(@NotNull JSPostfixExpression node) {
    visitJSExpression(node);
  }

  /**
   * A throw expression passes as a prefix expression first, so a visitJSPrefixExpression override
   * sees it.
   */
  public void visitJSThrowExpression(@NotNull JSThrowExpression node) {
    visitJSPrefixExpression(node);
  }

  public void visitJSConditionalExpression(@NotNull JSConditionalExpression node) {
    visitJSExpression(node);
  }

  public void visitJSThisExpression(@NotNull JSThisExpression node) {
    visitJSExpression(node);
  }

  public void visitJSSuperExpression(@NotNull JSSuperExpression node) {
    visitJSExpression(node);
  }

  public void visitJSYieldExpression(@NotNull JSYieldExpression node) {
    visitJSExpression(node);
  }

  public void visitJSSpreadExpression(@NotNull JSSpreadExpression node) {
    visitJSExpression(node);
  }

  public void visitJSDefinitionExpression(@NotNull JSDefinitionExpression node) {
    visitJSExpression(node);
  }

  /**
   * Shared step for assignment, comma and pipe expressions before visitJSExpression.
   */
  public void visitJSBinaryExpression(@NotNull JSBinaryExpression node) {
    visitJSExpression(node);
  }

  public void visitJSAssignmentExpression(@NotNull JSAssignmentExpression node) {
    visitJSBinaryExpression(node);
  }

  public void visitJSCommaExpression(@NotNull JSCommaExpression node) {
    visitJSBinaryExpression(node);
  }

  public void visitJSPipeExpression(@NotNull JSPipeExpression node) {
    visitJSBinaryExpression(node);
  }

  /**
   * Though a destructuring array is an expression, its default goes to visitJSElement and skips
   * visitJSExpression; the object pattern below does the same.
   */
  public void visitJSDestructuringArray(@NotNull JSDestructuringArray node) {
    visitJSElement(node);
  }

  public void visitJSDestructuringObject(@NotNull JSDestructuringObject node) {
    visitJSElement(node);
  }

  /**
   * Destructuring elements, properties and rest elements each go straight to visitJSElement.
   */
  public void visitJSDestructuringElement(@NotNull JSDestructuringElement node) {
    visitJSElement(node);
  }

  public void visitJSDestructuringProperty(@NotNull JSDestructuringProperty node) {
    visitJSElement(node);
  }

  public void visitJSDestructuringArrayRestElement(@NotNull JSDestructuringArrayRestElement node) {
    visitJSElement(node);
  }

  /**
   * Classes and, through visitTypeScriptInterface, TypeScript interfaces meet here before
   * visitJSElement.
   */
  public void visitJSClass(@NotNull JSClass node) {
    visitJSElement(node);
  }

  public void visitJSAttributeList(@NotNull JSAttributeList node) {
    visitJSElement(node);
  }

  public void visitJSAttributeNameValuePair(@NotNull JSAttributeNameValuePair node) {
    visitJSElement(node);
  }

  public void visitJSReferenceList(@NotNull JSReferenceList node) {
    visitJSElement(node);
  }

  /**
   * Named without the JS prefix of its neighbours; it still ends at visitJSElement.
   */
  public void visitReferenceListMember(@NotNull JSReferenceListMember node) {
    visitJSElement(node);
  }

  /**
   * The package, import, use-namespace and include directives are all passed on as statements.
   */
  public void visitJSPackageStatement(@NotNull JSPackageStatement node) {
    visitJSStatement(node);
  }

  public void visitJSImportStatement(@NotNull JSImportStatement node) {
    visitJSStatement(node);
  }

  public void visitJSUseNamespaceDirective(@NotNull JSUseNamespaceDirective node) {
    visitJSStatement(node);
  }

  public void visitJSIncludeDirective(@NotNull JSIncludeDirective node) {
    visitJSStatement(node);
  }

  /**
   * Namespace declarations go to visitJSElement, not visitJSStatement.
   */
  public void visitJSNamespaceDeclaration(@NotNull JSNamespaceDeclaration node) {
    visitJSElement(node);
  }

  /**
   * The doc comment, tag and tag value visits each go straight to visitJSElement.
   */
  public void visitJSDocComment(@NotNull JSDocComment node) {
    visitJSElement(node);
  }

  public void visitJSDocTag(@NotNull JSDocTag node) {
    visitJSElement(node);
  }

  public void visitJSDocTagValue(@NotNull JSDocTagValue node) {
    visitJSElement(node);
  }

  /**
   * Common step for the TypeScript type visits further down, e.g. visitTypeScriptArrayType, then
   * this, then visitJSElement.
   */
  public void visitJSTypeDeclaration(@NotNull JSTypeDeclaration node) {
    visitJSElement(node);
  }

  /**
   * The ES6 import and export parts, from declarations down to aliases and namespace specifiers,
   * each go straight to visitJSElement.
   */
  public void visitES6ImportDeclaration(@NotNull ES6ImportDeclaration node) {
    visitJSElement(node);
  }

  public void visitES6ExportDeclaration(@NotNull ES6ExportDeclaration node) {
    visitJSElement(node);
  }

  public void visitES6ExportDefaultAssignment(@NotNull ES6ExportDefaultAssignment node) {
    visitJSElement(node);
  }

  public void visitES6FromClause(@NotNull ES6FromClause node) {
    visitJSElement(node);
  }

  public void visitES6NamedImports(@NotNull ES6NamedImports node) {
    visitJSElement(node);
  }

  public void visitES6ImportedBinding(@NotNull ES6ImportedBinding node) {
    visitJSElement(node);
  }

  public void visitES6ImportExportSpecifier(@NotNull ES6ImportExportSpecifier node) {
    visitJSElement(node);
  }

  public void visitES6ImportSpecifierAlias(@NotNull ES6ImportSpecifierAlias node) {
    visitJSElement(node);
  }

  public void visitES6NamespaceImportExport(@NotNull ES6NamespaceImportExport node) {
    visitJSElement(node);
  }

  /**
   * Dynamic import calls are passed on as expressions, not as import declarations.
   */
  public void visitES6ImportCall(@NotNull ES6ImportCall node) {
    visitJSExpression(node);
  }

  public void visitES6DoExpression(@NotNull ES6DoExpression node) {
    visitJSExpression(node);
  }

  public void visitES6MetaProperty(@NotNull Es6MetaProperty node) {
    visitJSExpression(node);
  }

  /**
   * Tagged templates go to visitJSExpression directly, not through visitJSCallExpression.
   */
  public void visitES6TaggedTemplateExpression(@NotNull ES6TaggedTemplateExpression node) {
    visitJSExpression(node);
  }

  /**
   * Computed names are not routed as expressions; they go to visitJSElement.
   */
  public void visitES6ComputedName(@NotNull ES6ComputedName node) {
    visitJSElement(node);
  }

  /**
   * Assignment properties reach visitJSProperty, so a property override sees them too.
   */
  public void visitES6AssignmentProperty(@NotNull ES6AssignmentProperty node) {
    visitJSProperty(node);
  }

  public void visitES6Decorator(@NotNull ES6Decorator node) {
    visitJSElement(node);
  }

  /**
   * A decorator declaration runs through visitJSFunctionDeclaration, so visitAsFunction is asked
   * once and may end the visit there; overriding visitJSFunctionDeclaration without calling super
   * also drops that check for decorator declarations.
   */
  public void visitES6DecoratorDeclaration(@NotNull ES6DecoratorDeclaration node) {
    visitJSFunctionDeclaration(node);
  }

  /**
   * Modules, implicit modules, import statements and export assignments of TypeScript each go
   * straight to visitJSElement.
   */
  public void visitTypeScriptModule(@NotNull TypeScriptModule node) {
    visitJSElement(node);
  }

  public void visitTypeScriptImplicitModule(@NotNull TypeScriptImplicitModule node) {
    visitJSElement(node);
  }

  public void visitTypeScriptImportStatement(@NotNull TypeScriptImportStatement node) {
    visitJSElement(node);
  }

  public void visitTypeScriptExportAssignment(@NotNull TypeScriptExportAssignment node) {
    visitJSElement(node);
  }

  public void visitTypeScriptEntityName(@NotNull TypeScriptEntityName node) {
    visitJSElement(node);
  }

  /**
   * Cast expressions go to visitJSExpression like other expressions.
   */
  public void visitTypeScriptCastExpression(@NotNull TypeScriptCastExpression node) {
    visitJSExpression(node);
  }

  /**
   * Interfaces are visited as classes, so a visitJSClass override sees both.
   */
  public void visitTypeScriptInterface(@NotNull TypeScriptInterface node) {
    visitJSClass(node);
  }

  /**
   * Enums and type aliases are routed neither through visitJSClass nor through
   * visitJSTypeDeclaration; they go to visitJSElement.
   */
  public void visitTypeScriptEnum(@NotNull TypeScriptEnum node) {
    visitJSElement(node);
  }

  public void visitTypeScriptTypeAlias(@NotNull TypeScriptTypeAlias node) {
    visitJSElement(node);
  }

  /**
   * Type parameters, mapped type parameters and the signature kinds below go to visitJSElement,
   * not to visitJSTypeDeclaration.
   */
  public void visitTypeScriptTypeParameter(@NotNull TypeScriptTypeParameter node) {
    visitJSElement(node);
  }

  public void visitTypeScriptMappedTypeParameter(@NotNull TypeScriptMappedTypeParameter node) {
    visitJSElement(node);
  }

  public void visitTypeScriptCallSignature(@NotNull TypeScriptCallSignature node) {
    visitJSElement(node);
  }

  public void visitTypeScriptFunctionSignature(@NotNull TypeScriptFunctionSignature node) {
    visitJSElement(node);
  }

  public void visitTypeScriptIndexSignature(@NotNull TypeScriptIndexSignature node) {
    visitJSElement(node);
  }

  public void visitTypeScriptPropertySignature(@NotNull TypeScriptPropertySignature node) {
    visitJSElement(node);
  }

  /**
   * From here to the end, each TypeScript type visit goes to visitJSTypeDeclaration.
   */
  public void visitTypeScriptArrayType(@NotNull TypeScriptArrayType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptSingleType(@NotNull TypeScriptSingleType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptUnionOrIntersectionType(@NotNull TypeScriptUnionOrIntersectionType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptObjectType(@NotNull TypeScriptObjectType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptFunctionType(@NotNull TypeScriptFunctionType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptParenthesizedType(@NotNull TypeScriptParenthesizedType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptTupleType(@NotNull TypeScriptTupleType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptLiteralType(@NotNull TypeScriptLiteralType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptThisType(@NotNull TypeScriptThisType node) {
    visitJSTypeDeclaration(node);
  }

  /**
   * The method name spells TypeOf with a capital O, while the parameter type is
   * TypeScriptTypeofType.
   */
  public void visitTypeScriptTypeOfType(@NotNull TypeScriptTypeofType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptTypeOperator(@NotNull TypeScriptTypeOperator node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptIndexedAccessType(@NotNull TypeScriptIndexedAccessType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptMappedType(@NotNull TypeScriptMappedType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptInferType(@NotNull TypeScriptInferType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptSpreadType(@NotNull TypeScriptSpreadType node) {
    visitJSTypeDeclaration(node);
  }

  public void visitTypeScriptTypePredicate(@NotNull TypeScriptTypePredicate node) {
    visitJSTypeDeclaration(node);
  }

  /**
   * Last of the type visits; like the others it reaches visitJSElement through
   * visitJSTypeDeclaration.
   */
  public void visitTypeScriptNamedGenericArgumentType(@NotNull TypeScriptNamedGenericArgumentType node) {
    visitJSTypeDeclaration(node);
  }
}
