/*
 * Decides the spacing the formatter puts between two adjacent children of one JavaScript node.
 * Each instance serves one pair: it caches their element types and the dialect's common and custom
 * settings. calcSpacing handles line comments first, then dispatches on the parent's PSI class or
 * element type to one visit method, and falls back to the semicolon and comma rules. The visit
 * methods and shared helpers all write to one field, and a later write replaces an earlier one, so
 * several helpers first check that it is still unset. Branch order decides which visit runs when
 * an element implements several of the tested interfaces.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.formatting.Spacing;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSKeywordElementType;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSWhileStatement;
import com.intellij.lang.javascript.psi.JSWithStatement;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptAsExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptMappedTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.types.FlowJSTypeCastElementType;
import com.intellij.lang.javascript.types.JSAttributeListElementType;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Computes the spacing between two neighbouring children of a JavaScript node. The parent node
 * decides which rules apply ({@code visitXxx}); the rules set {@link #myResult}. A pair no rule
 * knows gets null, so the formatter keeps what is there. Dialects override the visits of their
 * own constructs.
 */
public class JSSpacingProcessor {
  /**
   * Operators whose surrounding spaces follow the logical-operator setting, including the
   * nullish-coalescing operator.
   */
  private static final TokenSet LOGICAL_OPERATIONS = TokenSet.create(JSTokenTypes.ANDAND, JSTokenTypes.OROR, JSTokenTypes.QUEST_QUEST);
  private static final TokenSet BITWISE_OPERATIONS = TokenSet.create(JSTokenTypes.AND, JSTokenTypes.OR, JSTokenTypes.XOR);
  /**
   * Binary operators written as keywords get one space on each side whatever the operator
   * settings, since without it they would merge with their operands.
   */
  private static final TokenSet KEYWORD_OPERATIONS = TokenSet.create(JSTokenTypes.INSTANCEOF_KEYWORD, JSTokenTypes.IN_KEYWORD,
                                                                     JSTokenTypes.AS_KEYWORD, JSTokenTypes.IS_KEYWORD);
  /**
   * Unary keywords keep one space before their operand, as in typeof x or await p.
   */
  private static final TokenSet UNARY_KEYWORDS = TokenSet.create(JSTokenTypes.TYPEOF_KEYWORD, JSTokenTypes.DELETE_KEYWORD,
                                                                 JSTokenTypes.VOID_KEYWORD, JSTokenTypes.AWAIT_KEYWORD,
                                                                 JSTokenTypes.NEW_KEYWORD);
  /**
   * Member kinds that a comment directly before them stays attached to; see
   * shouldKeepCloseToRelatedMembers.
   */
  private static final TokenSet CLASS_MEMBERS = TokenSet.orSet(JSElementTypes.FUNCTIONS, JSElementTypes.VAR_STATEMENTS,
                                                               TokenSet.create(ES6StubElementTypes.FIELD_STATEMENT));

  protected final ASTNode myParent;
  protected final ASTNode myChild1;
  protected final ASTNode myChild2;
  /**
   * Element types of the two children, null when a child is null; most rules compare only these.
   */
  protected final IElementType type1;
  protected final IElementType type2;
  protected final CodeStyleSettings mySettings;
  protected final Language myLanguage;
  protected final CommonCodeStyleSettings myCommonSettings;
  /**
   * Dialect-specific settings, supplied by the caller rather than looked up from the settings
   * container.
   */
  protected final JSCodeStyleSettings myCustomSettings;
  /**
   * Each rule writes it and the last write wins; calcSpacing returns it as it stands.
   */
  protected Spacing myResult;

  public JSSpacingProcessor(final ASTNode parent,
                            final ASTNode child1,
                            final ASTNode child2,
                            final CodeStyleSettings settings,
                            final Language language,
                            final JSCodeStyleSettings customSettings) {
    myParent = parent;
    myChild1 = child1;
    myChild2 = child2;
    type1 = child1 != null ? child1.getElementType() : null;
    type2 = child2 != null ? child2.getElementType() : null;
    mySettings = settings;
    myLanguage = language;
    // Common settings are looked up per language, so each dialect can hold its own values.
    myCommonSettings = settings.getCommonSettings(language);
    myCustomSettings = customSettings;
  }

  @Nullable
  public Spacing calcSpacing() {
    // Without a parent or either child there is nothing to space.
    if (myParent == null || myChild1 == null || myChild2 == null) return null;
    // Applies only when the comment already shares a line with the code before it; for example, x
    // = 1;   // note keeps its three spaces and x = 1;// note gets one.
    if (type2 == JSTokenTypes.END_OF_LINE_COMMENT && !hasLineBreakBefore(myChild2)) {
      // a comment at the end of a line stays there, at least one space from the code
      myResult = Spacing.createSpacing(1, Integer.MAX_VALUE, 0, true, 0);
      return myResult;
    }
    // Anything after a line comment must start on a new line, or it would become part of the
    // comment; one line feed is required and blank lines are kept up to the setting.
    if (type1 == JSTokenTypes.END_OF_LINE_COMMENT) {
      myResult = Spacing.createSpacing(0, 0, 1, myCommonSettings.KEEP_LINE_BREAKS, myCommonSettings.KEEP_BLANK_LINES_IN_CODE);
      return myResult;
    }
    // The parent's kind picks the rule set; only when that leaves the result unset do the generic
    // semicolon and comma rules run.
    visit(myParent);
    if (myResult == null) processCommonTokens();
    return myResult;
  }

  private void visit(@NotNull ASTNode node) {
    PsiElement psi = node.getPsi();
    IElementType type = node.getElementType();

    // Spacing inside literals and templates is read-only, since changing it would change the value
    // the code produces.
    if (psi instanceof JSStringTemplateExpression || psi instanceof JSXmlLiteralExpression || psi instanceof JSLiteralExpression) {
      myResult = Spacing.getReadOnlySpacing();
    }
    else if (psi instanceof JSFile || psi instanceof JSEmbeddedContent) {
      visitFile(node);
    }
    else if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(type)) {
      processBlock();
    }
    else if (type == JSStubElementTypes.PACKAGE_STATEMENT) {
      // A package body follows the class brace style, and a package body written on one line is
      // not kept on one line.
      if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(type2) || type2 == JSTokenTypes.LBRACE) {
        setSpaceBeforeLBraceIfMultiline(myCommonSettings.CLASS_BRACE_STYLE, myCustomSettings.SPACE_BEFORE_CLASS_LBRACE, false);
      }
      else {
        // Any other pair of the package header gets one space.
        setSingleSpace(true);
      }
    }
    else if (psi instanceof TypeScriptGlobalModuleExportDeclaration) visitGlobalModuleExport(node);
    else if (psi instanceof TypeScriptInterface) visitTypeScriptInterface(node);
    else if (psi instanceof TypeScriptEnum) visitTypeScriptEnum(node);
    else if (psi instanceof TypeScriptTypeAlias) visitTypeAlias(node);
    else if (psi instanceof JSClass) visitClass(node);
    else if (psi instanceof TypeScriptModule) visitTypeScriptModule(node);
    else if (psi instanceof TypeScriptImportStatement) visitTypeScriptImportStatement(node);
    else if (psi instanceof TypeScriptObjectType) visitObjectType(node);
    else if (psi instanceof TypeScriptTypeMember) visitTypeMember(node);
    else if (psi instanceof TypeScriptTypeArgumentList) visitTypeScriptTypeArgumentList(node);
    else if (psi instanceof TypeScriptTypeParameterList) visitTypeScriptTypeParameterList(node);
    else if (psi instanceof TypeScriptMappedTypeParameter) visitMappedTypeParameter(node);
    else if (psi instanceof TypeScriptTypeParameter) visitTypeScriptTypeParameter(node);
    else if (psi instanceof TypeScriptType) visitTypeScriptType(node);
    else if (psi instanceof TypeScriptAsExpression) visitTypescriptAsExpression(node);
    else if (psi instanceof TypeScriptCastExpression) visitTypescriptTypeCast(node);
    else if (type instanceof FlowJSTypeCastElementType) visitFlowJSTypeCast(node);
    else if (psi instanceof JSFunction) visitFunctionDeclaration(node);
    else if (psi instanceof JSParameterList) visitParameterList(node);
    else if (psi instanceof JSArgumentList) visitArgumentList(node);
    else if (psi instanceof JSAttributeList) visitAttributeList(node);
    else if (psi instanceof JSDestructuringElement) visitDestructuringElement(node);
    else if (psi instanceof JSVarStatement) visitVarStatement(node);
    else if (psi instanceof JSVariable) visitVariable(node);
    else if (psi instanceof JSProperty) visitProperty(node);
    else if (psi instanceof JSObjectLiteralExpression || psi instanceof JSDestructuringObject) {
      // Object literals and object patterns share one rule, driven by the object-literal braces
      // setting.
      forceSpaceInBraces(node, myCustomSettings.SPACES_WITHIN_OBJECT_LITERAL_BRACES);
    }
    else if (psi instanceof JSArrayLiteralExpression || psi instanceof JSDestructuringArray) {
      // Array literals and array patterns share one rule: spaces inside the brackets by setting,
      // commas by the comma settings.
      forceSpacesInBrackets(myCustomSettings.SPACE_WITHIN_ARRAY_INITIALIZER_BRACKETS);
    }
    else if (psi instanceof JSCallExpression) visitCallExpression(node);
    else if (psi instanceof JSReferenceExpression) visitReferenceExpression(node);
    else if (psi instanceof JSIndexedPropertyAccessExpression) visitIndexedPropertyAccess(node);
    else if (psi instanceof JSAssignmentExpression) visitAssignmentExpression(node);
    else if (psi instanceof JSBinaryExpression) visitBinaryExpression(node);
    else if (psi instanceof JSConditionalExpression) setSpacingForConditional();
    else if (psi instanceof JSPrefixExpression || psi instanceof JSPostfixExpression) visitUnaryExpression(node);
    else if (psi instanceof JSSpreadExpression) {
      // Only the gap after the three dots is set, by the rest-parameter setting, and it can never
      // hold a line break.
      if (type1 == JSTokenTypes.DOT_DOT_DOT) forceSingleSpace(myCustomSettings.SPACE_AFTER_DOTS_IN_REST_PARAMETER);
    }
    else if (psi instanceof JSParenthesizedExpression) {
      // Only the gaps just inside the parentheses are set; other pairs of a parenthesized
      // expression are left to the fallback rules.
      if (type1 == JSTokenTypes.LPAR || type2 == JSTokenTypes.RPAR) setSingleSpace(myCommonSettings.SPACE_WITHIN_PARENTHESES);
    }
    else if (psi instanceof JSIfStatement) visitIfStatement(node);
    else if (psi instanceof JSForStatement || psi instanceof JSForInStatement) {
      visitLoopHeader(myCommonSettings.SPACE_BEFORE_FOR_PARENTHESES, myCommonSettings.SPACE_WITHIN_FOR_PARENTHESES,
                      myCommonSettings.SPACE_BEFORE_FOR_LBRACE);
    }
    else if (psi instanceof JSWhileStatement) {
      visitLoopHeader(myCommonSettings.SPACE_BEFORE_WHILE_PARENTHESES, myCommonSettings.SPACE_WITHIN_WHILE_PARENTHESES,
                      myCommonSettings.SPACE_BEFORE_WHILE_LBRACE);
    }
    else if (psi instanceof JSWithStatement) {
      // A with statement has no settings of its own: it always gets a space before its parenthesis
      // and borrows the generic parentheses and method brace settings.
      visitLoopHeader(true, myCommonSettings.SPACE_WITHIN_PARENTHESES, myCommonSettings.SPACE_BEFORE_METHOD_LBRACE);
    }
    else if (psi instanceof JSDoWhileStatement) visitDoWhileStatement(node);
    else if (psi instanceof JSSwitchStatement) visitSwitchStatement(node);
    else if (psi instanceof JSTryStatement) visitTryStatement(node);
    else if (psi instanceof JSCatchBlock) {
      // A catch clause is spaced like a loop header, with its own three settings.
      visitLoopHeader(myCommonSettings.SPACE_BEFORE_CATCH_PARENTHESES, myCommonSettings.SPACE_WITHIN_CATCH_PARENTHESES,
                      myCommonSettings.SPACE_BEFORE_CATCH_LBRACE);
    }
    else if (JSExtendedLanguagesTokenSetProvider.CASE_CLAUSES.contains(type)) visitCaseClause(node);
    else if (psi instanceof ES6ImportExportDeclaration || type == ES6StubElementTypes.FROM_CLAUSE) visitImportExport(node);
    else if (type == ES6StubElementTypes.NAMED_IMPORTS) {
      forceSpaceInBraces(node, myCustomSettings.SPACES_WITHIN_IMPORTS);
    }
    else if (JSExtendedLanguagesTokenSetProvider.STATEMENTS.contains(type)) visitSimpleStatement(node);
  }

  // ---- blocks, files, classes

  private void visitFile(@NotNull ASTNode node) {
    // The first item after a run of imports gets the after-imports blank lines; a comment
    // following the imports does not trigger this rule.
    if (isImportLike(type1) && !isImportLike(type2) && !JSTokenTypes.COMMENTS.contains(type2)) {
      setBlankLines(myCommonSettings.BLANK_LINES_AFTER_IMPORTS);
    }
    else if (JSExtendedLanguagesTokenSetProvider.CLASSES.contains(type1) || JSExtendedLanguagesTokenSetProvider.CLASSES.contains(type2)) {
      // Classes get their own blank-line count, checked before functions, so a class next to a
      // function uses the class setting.
      setBlankLines(myCommonSettings.BLANK_LINES_AROUND_CLASS);
    }
    else if (type2 == JSTokenTypes.SEMICOLON) {
      setSingleSpace(myCommonSettings.SPACE_BEFORE_SEMICOLON);
    }
    else if (JSElementTypes.FUNCTION_DECLARATIONS.contains(type1) || JSElementTypes.FUNCTION_DECLARATIONS.contains(type2)) {
      // Top-level function declarations on either side use the custom blank-lines-around-function
      // count.
      setBlankLines(myCustomSettings.BLANK_LINES_AROUND_FUNCTION);
    }
    else {
      // Any other pair of top-level items gets a line break, keeping existing blank lines up to
      // the setting.
      setLineFeed();
    }
  }

  private static boolean isImportLike(@Nullable IElementType type) {
    // Both the ES6 import declaration and the older import statement count as imports.
    return type == ES6StubElementTypes.IMPORT_DECLARATION || type == JSStubElementTypes.IMPORT_STATEMENT;
  }

  /**
   * A block: a line break after "{", between statements and before "}"; a block that is written
   * on one line may stay so when simple blocks are kept in one line.
   */
  protected void processBlock() {
    // An empty block {} gets no space; a line break between the braces survives only when line
    // breaks are kept, and no blank lines are kept.
    if (type1 == JSTokenTypes.LBRACE && type2 == JSTokenTypes.RBRACE) {
      myResult = Spacing.createSpacing(0, 0, 0, myCommonSettings.KEEP_LINE_BREAKS, 0);
    }
    else if (type1 == JSTokenTypes.LBRACE || type2 == JSTokenTypes.RBRACE) {
      if (myCommonSettings.KEEP_SIMPLE_BLOCKS_IN_ONE_LINE) {
        // The space inside a one-line block reuses the object-literal braces setting.
        int spaces = myCustomSettings.SPACES_WITHIN_OBJECT_LITERAL_BRACES ? 1 : 0;
        // Dependent spacing: if the block's whole range spans several lines, a line break is
        // forced here, otherwise the given spaces are used; so { a(); } stays on one line, while a
        // block with a line break anywhere gets its braces on their own lines.
        myResult = Spacing.createDependentLFSpacing(spaces, spaces, myParent.getTextRange(), myCommonSettings.KEEP_LINE_BREAKS,
                                                    myCommonSettings.KEEP_BLANK_LINES_IN_CODE);
      }
      else {
        setLineFeed();
      }
    }
    else if (type2 == JSTokenTypes.SEMICOLON) {
      setSingleSpace(myCommonSettings.SPACE_BEFORE_SEMICOLON);
    }
    else if (JSElementTypes.FUNCTION_DECLARATIONS.contains(type1) || JSElementTypes.FUNCTION_DECLARATIONS.contains(type2)) {
      // Function declarations inside a block use the same blank-line count as at top level.
      setBlankLines(myCustomSettings.BLANK_LINES_AROUND_FUNCTION);
    }
    else {
      setLineFeed();
    }
  }

  public void visitClass(ASTNode node) {
    // A decorator or attribute list directly before the class keyword.
    if (type1 instanceof JSAttributeListElementType && type2 == JSTokenTypes.CLASS_KEYWORD) {
      decoratorSpacing();
    }
    else {
      // A type parameter list after the name is glued to it first; only if that did not apply do
      // the header and body rules run.
      appendSpaceBeforeGenerics();
      if (myResult == null) processClassOrInterface();
    }
  }

  /**
   * The header of a class or interface (keywords, name, heritage lists, brace) and its body.
   */
  protected void processClassOrInterface() {
    if (type2 == JSTokenTypes.LBRACE) {
      // A class body written on one line may stay so when simple blocks are kept on one line.
      setSpaceBeforeLBraceIfMultiline(myCommonSettings.CLASS_BRACE_STYLE, myCustomSettings.SPACE_BEFORE_CLASS_LBRACE,
                                      myCommonSettings.KEEP_SIMPLE_BLOCKS_IN_ONE_LINE);
    }
    else if (isInClassBody()) {
      // Class bodies separate members with semicolons or commas, which stick to the member before
      // them.
      processClassBody(JSElementTypes.FUNCTIONS, JSElementTypes.VAR_STATEMENTS, TokenSet.create(JSTokenTypes.SEMICOLON, JSTokenTypes.COMMA),
                       myCommonSettings.BLANK_LINES_AROUND_METHOD, myCommonSettings.BLANK_LINES_AROUND_FIELD);
    }
    else if (myResult == null) {
      // Any other header pair, such as the keyword and name or the name and a heritage keyword,
      // gets one space.
      setSingleSpace(true);
    }
  }

  private boolean isInClassBody() {
    // Walks back over earlier siblings: an opening brace before the first child means the pair
    // lies in the body rather than the header. The walk is linear in the number of preceding
    // siblings.
    for (ASTNode node = myChild1; node != null; node = node.getTreePrev()) {
      if (node.getElementType() == JSTokenTypes.LBRACE) return true;
    }
    return false;
  }

  /**
   * Blank lines between the members of a class body: around methods by one setting, around fields
   * by another. Delimiters stick to the member before them; a member "related" to the next one
   * (see {@link #shouldKeepCloseToRelatedMembers()}) gets no blank line.
   */
  protected void processClassBody(@NotNull TokenSet methodLike,
                                  @NotNull TokenSet fieldLike,
                                  @NotNull TokenSet delimiters,
                                  int blankLinesAroundMethod,
                                  int blankLinesAroundField) {
    if (delimiters.contains(type2)) {
      // A delimiter sits right after its member, with no space and no line break.
      forceSingleSpace(false);
    }
    else if (type1 == JSTokenTypes.LBRACE && type2 == JSTokenTypes.RBRACE) {
      // An empty class body {} gets no space; a line break between the braces survives only when
      // line breaks are kept.
      myResult = Spacing.createSpacing(0, 0, 0, myCommonSettings.KEEP_LINE_BREAKS, 0);
    }
    else if (type1 == JSTokenTypes.LBRACE || type2 == JSTokenTypes.RBRACE) {
      setLineFeed();
    }
    else if (shouldKeepCloseToRelatedMembers()) {
      // No blank line is required here, but existing blank lines are still kept up to the keep
      // setting.
      setLineFeed();
    }
    else {
      // After a delimiter, the member it closes decides: for a method followed by ; and then a
      // field, the method count applies rather than a plain line break.
      IElementType member1 = delimiters.contains(type1) ? getPreviousMemberType(myChild1) : type1;
      // Methods win over fields: a field next to a method gets the method count.
      if (methodLike.contains(member1) || methodLike.contains(type2)) {
        setBlankLines(blankLinesAroundMethod);
      }
      else if (fieldLike.contains(member1) || fieldLike.contains(type2)) {
        setBlankLines(blankLinesAroundField);
      }
      else {
        setLineFeed();
      }
    }
  }

  @Nullable
  private static IElementType getPreviousMemberType(@NotNull ASTNode delimiter) {
    // Steps back over whitespace, comments and empty or blank nodes to the nearest real sibling;
    // null when there is none.
    for (ASTNode node = delimiter.getTreePrev(); node != null; node = node.getTreePrev()) {
      if (node.getTextLength() > 0 && !JSTokenTypes.COMMENTS_AND_WHITESPACES.contains(node.getElementType()) &&
          !StringUtil.isEmptyOrSpaces(node.getText())) {
        return node.getElementType();
      }
    }
    return null;
  }

  /**
   * A comment in front of a member belongs to it, so no blank line is put between them.
   */
  protected boolean shouldKeepCloseToRelatedMembers() {
    return JSTokenTypes.COMMENTS.contains(type1) && CLASS_MEMBERS.contains(type2);
  }

  // ---- declarations

  public void visitFunctionDeclaration(ASTNode node) {
    // Decorators before a function, except an attribute list holding async directly before arrow
    // parameters, which the async rule below handles.
    if (type1 instanceof JSAttributeListElementType && !isAsyncBeforeParameters()) {
      decoratorSpacing();
    }
    else if (JSElementTypes.PARAMETER_LISTS.contains(type2) && !isAsyncBeforeParameters()) {
      // A function without a name (right after function or the generator star) uses the
      // function-parenthesis setting; a named function or method uses the method-parenthesis
      // setting, e.g. function (a) versus foo(a).
      boolean anonymous = type1 == JSTokenTypes.FUNCTION_KEYWORD || type1 == JSTokenTypes.MULT;
      setSingleSpace(anonymous ? myCustomSettings.SPACE_BEFORE_FUNCTION_LEFT_PARENTH : myCommonSettings.SPACE_BEFORE_METHOD_PARENTHESES);
    }
    else if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(type2)) {
      // A method written on one line may stay so when simple methods are kept on one line.
      setSpaceBeforeLBraceIfMultiline(myCommonSettings.METHOD_BRACE_STYLE, myCommonSettings.SPACE_BEFORE_METHOD_LBRACE,
                                      myCommonSettings.KEEP_SIMPLE_METHODS_IN_ONE_LINE);
    }
    else if (type1 == JSTokenTypes.EQGT || type2 == JSTokenTypes.EQGT) {
      setSingleSpace(myCustomSettings.SPACE_AROUND_ARROW_FUNCTION_OPERATOR);
    }
    else if (type1 == JSTokenTypes.MULT) {
      // For function* g, the gap between the star and g follows the after-star setting, and the
      // gap between function and the star follows the before-star setting below.
      setSingleSpace(myCustomSettings.SPACE_AFTER_GENERATOR_MULT);
    }
    else if (type2 == JSTokenTypes.MULT) {
      setSingleSpace(myCustomSettings.SPACE_BEFORE_GENERATOR_MULT);
    }
    else if (isAsyncBeforeParameters()) {
      // async (a) => a: the gap between async and the parameters has its own setting.
      setSingleSpace(myCustomSettings.SPACE_BEFORE_ASYNC_ARROW_LPAREN);
    }
    else {
      // For the remaining pairs, type parameters stick to the name and annotation colons follow
      // their settings; any pair next to a keyword then gets one space and no line break.
      appendSpaceBeforeGenerics();
      if (myResult == null) appendSpacingForTypes();
      if (myResult == null && (isKeyword(type1) || isKeyword(type2))) forceSingleSpace(true);
    }
  }

  /**
   * "async" right before the parameters, as in "async (a) => a"; the parser puts it in the
   * function's attribute list.
   */
  private boolean isAsyncBeforeParameters() {
    // Either a bare async token or an attribute list containing async, in both cases directly
    // before the parameter list.
    return JSElementTypes.PARAMETER_LISTS.contains(type2) &&
           (type1 == JSTokenTypes.ASYNC_KEYWORD ||
            type1 instanceof JSAttributeListElementType && myChild1.findChildByType(JSTokenTypes.ASYNC_KEYWORD) != null);
  }

  private void visitParameterList(@NotNull ASTNode node) {
    // Empty parentheses () get no space and no line break.
    if (type1 == JSTokenTypes.LPAR && type2 == JSTokenTypes.RPAR) {
      setSingleSpace(false);
    }
    else if (type1 == JSTokenTypes.LPAR || type2 == JSTokenTypes.RPAR) {
      setSingleSpace(myCommonSettings.SPACE_WITHIN_METHOD_PARENTHESES);
    }
    else {
      // Between parameters only the comma rules apply; zero required line feeds lets a one-line
      // list stay on one line.
      createCommaSpacing(type1, type2, 0);
    }
  }

  private void visitArgumentList(@NotNull ASTNode node) {
    if (type1 == JSTokenTypes.LPAR && type2 == JSTokenTypes.RPAR) {
      setSingleSpace(false);
    }
    else if (type1 == JSTokenTypes.LPAR || type2 == JSTokenTypes.RPAR) {
      // Same shape as parameter lists, but the inner spaces follow the call-parentheses setting.
      setSingleSpace(myCommonSettings.SPACE_WITHIN_METHOD_CALL_PARENTHESES);
    }
    else {
      createCommaSpacing(type1, type2, 0);
    }
  }

  private void visitAttributeList(@NotNull ASTNode node) {
    // A decorator on either side of the pair gets decorator spacing; other attributes are
    // separated by one space.
    if (type1 == JSStubElementTypes.ES6_DECORATOR || type2 == JSStubElementTypes.ES6_DECORATOR) {
      decoratorSpacing();
    }
    else {
      setSingleSpace(true);
    }
  }

  private void visitVarStatement(@NotNull ASTNode node) {
    if (type1 instanceof JSAttributeListElementType) {
      decoratorSpacing();
    }
    else if (JSTokenTypes.VAR_MODIFIERS.contains(type1)) {
      // After a declaration keyword from the modifier set, one space and no line break.
      forceSingleSpace(true);
    }
    else if (type2 == JSTokenTypes.SEMICOLON) {
      // A line break before the semicolon is not allowed.
      forceSingleSpace(myCommonSettings.SPACE_BEFORE_SEMICOLON);
    }
    else {
      createCommaSpacing(type1, type2, 0);
    }
  }

  private void visitVariable(@NotNull ASTNode node) {
    // The equals sign of an initializer follows the assignment-operator setting on both sides.
    if (type1 == JSTokenTypes.EQ || type2 == JSTokenTypes.EQ) {
      setSingleSpace(myCommonSettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
    }
    else if (type1 == JSTokenTypes.DOT_DOT_DOT) {
      // No line break is allowed after the rest dots of a variable.
      forceSingleSpace(myCustomSettings.SPACE_AFTER_DOTS_IN_REST_PARAMETER);
    }
    else if (type1 instanceof JSAttributeListElementType) {
      decoratorSpacing();
    }
    else {
      // What remains is the type annotation colon and the optional marker.
      appendSpacingForTypes();
    }
  }

  protected void visitDestructuringElement(ASTNode node) {
    if (type1 == JSTokenTypes.EQ || type2 == JSTokenTypes.EQ) {
      // Only the default-value equals sign is spaced; other pairs of a destructuring element leave
      // the result unset.
      setSingleSpace(myCommonSettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
    }
  }

  private void visitProperty(@NotNull ASTNode node) {
    if (type1 == JSTokenTypes.COLON) {
      // Colons after and before a key have separate settings, e.g. { a: 1 } with only the
      // after-colon setting on.
      setSingleSpace(myCustomSettings.SPACE_AFTER_PROPERTY_COLON);
    }
    else if (type2 == JSTokenTypes.COLON) {
      setSingleSpace(myCustomSettings.SPACE_BEFORE_PROPERTY_COLON);
    }
    else if (JSElementTypes.PARAMETER_LISTS.contains(type2) || JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(type2) ||
             type1 == JSTokenTypes.GET_KEYWORD || type1 == JSTokenTypes.SET_KEYWORD) {
      // Method shorthand and accessors of an object literal go through the function rules, so
      // their parentheses and body follow the method settings.
      visitFunctionDeclaration(node);
    }
  }

  public void visitGlobalModuleExport(ASTNode node) {
    // Fills in one space only when no earlier rule has set the result.
    if (myResult == null) setSingleSpace(true);
  }

  // ---- expressions

  private void visitCallExpression(@NotNull ASTNode node) {
    // new Foo(): one space after new and no line break.
    if (type1 == JSTokenTypes.NEW_KEYWORD) {
      forceSingleSpace(true);
    }
    else if (type2 == JSElementTypes.ARGUMENT_LIST) {
      setSingleSpace(myCommonSettings.SPACE_BEFORE_METHOD_CALL_PARENTHESES);
    }
    else {
      // Type arguments in a call, as in f<T>(), stick to the callee.
      appendSpaceBeforeGenerics();
    }
  }

  private void visitReferenceExpression(@NotNull ASTNode node) {
    // No space on either side of the tokens accepted by isDotLike, as in a.b; line breaks are
    // still kept by setting.
    if (isDotLike(type1) || isDotLike(type2)) {
      setSingleSpace(false);
    }
    else {
      appendSpaceBeforeGenerics();
    }
  }

  private static boolean isDotLike(@Nullable IElementType type) {
    return type == JSTokenTypes.DOT || type == JSTokenTypes.ELVIS || type == JSTokenTypes.COLON_COLON || type == JSElementTypes.DOT_SHARP;
  }

  private void visitIndexedPropertyAccess(@NotNull ASTNode node) {
    // The bracket is glued to the object, as in a[0], and a line break there is never allowed.
    if (type2 == JSTokenTypes.LBRACKET) {
      forceSingleSpace(false);
    }
    else if (type1 == JSTokenTypes.LBRACKET || type2 == JSTokenTypes.RBRACKET) {
      setSingleSpace(myCommonSettings.SPACE_WITHIN_BRACKETS);
    }
  }

  private void visitAssignmentExpression(@NotNull ASTNode node) {
    if (JSTokenTypes.ASSIGNMENT_OPERATIONS.contains(type1) || JSTokenTypes.ASSIGNMENT_OPERATIONS.contains(type2)) {
      // Compound assignments such as += follow the same setting as =.
      setSingleSpace(myCommonSettings.SPACE_AROUND_ASSIGNMENT_OPERATORS);
    }
  }

  private void visitBinaryExpression(@NotNull ASTNode node) {
    // The sign is type1 when type1 is an operator, otherwise type2; for a + b, the pairs (a, +)
    // and (+, b) both resolve to +, so both sides get the same spacing.
    IElementType sign = JSTokenTypes.OPERATIONS.contains(type1) || KEYWORD_OPERATIONS.contains(type1) ? type1 : type2;
    if (KEYWORD_OPERATIONS.contains(sign)) {
      forceSingleSpace(true);
    }
    else if (sign == JSTokenTypes.COMMA) {
      // A comma expression follows the comma settings, not an operator setting.
      createCommaSpacing(type1, type2, 0);
    }
    else if (JSTokenTypes.OPERATIONS.contains(sign)) {
      setSingleSpace(isSpaceAroundOperation(sign));
    }
  }

  /**
   * Sets are tested in order, so a sign found in several sets takes the first match; a sign in
   * none of them gets a space.
   */
  private boolean isSpaceAroundOperation(@NotNull IElementType sign) {
    if (JSTokenTypes.ASSIGNMENT_OPERATIONS.contains(sign)) return myCommonSettings.SPACE_AROUND_ASSIGNMENT_OPERATORS;
    if (LOGICAL_OPERATIONS.contains(sign)) return myCommonSettings.SPACE_AROUND_LOGICAL_OPERATORS;
    if (JSTokenTypes.EQUALITY_OPERATIONS.contains(sign)) return myCommonSettings.SPACE_AROUND_EQUALITY_OPERATORS;
    if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign)) return myCommonSettings.SPACE_AROUND_RELATIONAL_OPERATORS;
    if (BITWISE_OPERATIONS.contains(sign)) return myCommonSettings.SPACE_AROUND_BITWISE_OPERATORS;
    if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign)) return myCommonSettings.SPACE_AROUND_ADDITIVE_OPERATORS;
    if (JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)) return myCommonSettings.SPACE_AROUND_MULTIPLICATIVE_OPERATORS;
    if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) return myCommonSettings.SPACE_AROUND_SHIFT_OPERATORS;
    return true;
  }

  private void visitUnaryExpression(@NotNull ASTNode node) {
    // Keyword operators need a space to stay separate from their operand, and so does any other
    // keyword in first position.
    if (UNARY_KEYWORDS.contains(type1) || isKeyword(type1)) {
      forceSingleSpace(true);
    }
    else if (type1 == JSTokenTypes.EXCL) {
      setSingleSpace(myCustomSettings.SPACE_AFTER_UNARY_NOT);
    }
    else if (JSTokenTypes.OPERATIONS.contains(type1) || JSTokenTypes.OPERATIONS.contains(type2)) {
      // For -x or x++, the gap between operator and operand follows the unary-operator setting.
      setSingleSpace(myCommonSettings.SPACE_AROUND_UNARY_OPERATOR);
    }
  }

  /**
   * Around "?" and ":" of a conditional.
   */
  protected void setSpacingForConditional() {
    // a ? b : c: each side of ? and : has its own setting; other pairs of a conditional leave the
    // result unset.
    if (type2 == JSTokenTypes.QUEST) setSingleSpace(myCommonSettings.SPACE_BEFORE_QUEST);
    else if (type1 == JSTokenTypes.QUEST) setSingleSpace(myCommonSettings.SPACE_AFTER_QUEST);
    else if (type2 == JSTokenTypes.COLON) setSingleSpace(myCommonSettings.SPACE_BEFORE_COLON);
    else if (type1 == JSTokenTypes.COLON) setSingleSpace(myCommonSettings.SPACE_AFTER_COLON);
  }

  // ---- statements

  private void visitIfStatement(@NotNull ASTNode node) {
    if (type1 == JSTokenTypes.IF_KEYWORD && type2 == JSTokenTypes.LPAR) {
      setSingleSpace(myCommonSettings.SPACE_BEFORE_IF_PARENTHESES);
    }
    else if (type1 == JSTokenTypes.LPAR || type2 == JSTokenTypes.RPAR) {
      // Only the gaps just inside the if parentheses use this setting.
      setSingleSpace(myCommonSettings.SPACE_WITHIN_IF_PARENTHESES);
    }
    else if (type2 == JSTokenTypes.ELSE_KEYWORD) {
      // else goes to its own line when the setting says so or when the then-branch is not a block,
      // as in if (a) b(); else c(); where there is no brace to follow.
      if (myCommonSettings.ELSE_ON_NEW_LINE || !JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(type1)) setLineFeed();
      else setSingleSpace(myCommonSettings.SPACE_BEFORE_ELSE_KEYWORD);
    }
    else if (type1 == JSTokenTypes.ELSE_KEYWORD) {
      // With special else-if treatment, else if stays together with one space and no line break.
      if (type2 == JSElementTypes.IF_STATEMENT && myCommonSettings.SPECIAL_ELSE_IF_TREATMENT) forceSingleSpace(true);
      else if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(type2)) {
        // The else block follows the brace style; a one-line else block may stay so.
        setSpaceBeforeLBraceIfMultiline(myCommonSettings.BRACE_STYLE, myCommonSettings.SPACE_BEFORE_ELSE_LBRACE, true);
      }
      else setSingleSpace(true);
    }
    else if (type1 == JSTokenTypes.RPAR) {
      // A braced then-branch follows the brace style; a bare statement after the condition gets
      // one space.
      if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(type2)) {
        setSpaceBeforeLBraceIfMultiline(myCommonSettings.BRACE_STYLE, myCommonSettings.SPACE_BEFORE_IF_LBRACE, true);
      }
      else {
        setSingleSpace(true);
      }
    }
  }

  private void visitLoopHeader(boolean spaceBeforeParentheses, boolean spaceWithinParentheses, boolean spaceBeforeLBrace) {
    // The gap between the keyword and its opening parenthesis.
    if (type2 == JSTokenTypes.LPAR) {
      setSingleSpace(spaceBeforeParentheses);
    }
    else if (type1 == JSTokenTypes.LPAR || type2 == JSTokenTypes.RPAR) {
      setSingleSpace(spaceWithinParentheses);
    }
    else if (JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(type2)) {
      // A one-line loop body block may stay on one line.
      setSpaceBeforeLBraceIfMultiline(myCommonSettings.BRACE_STYLE, spaceBeforeLBrace, true);
    }
    else if (type1 == JSTokenTypes.SEMICOLON) {
      // for (a; b; c): one space after each semicolon, regardless of the comma settings.
      setSingleSpace(true);
    }
    else if (type2 == JSTokenTypes.SEMICOLON) {
      setSingleSpace(myCommonSettings.SPACE_BEFORE_SEMICOLON);
    }
    else if (isKeyword(type1) || isKeyword(type2)) {
      // Keywords inside the header, such as in, get one space.
      setSingleSpace(true);
    }
  }

  private void visitDoWhileStatement(@NotNull ASTNode node) {
    if (type2 == JSTokenTypes.WHILE_KEYWORD) {
      // The while of a do-while goes to its own line when set, or when the body is not a block.
      if (myCommonSettings.WHILE_ON_NEW_LINE || !JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(type1)) setLineFeed();
      else setSingleSpace(myCommonSettings.SPACE_BEFORE_WHILE_KEYWORD);
    }
    else if (type1 == JSTokenTypes.DO_KEYWORD && JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(type2)) {
      setSpaceBeforeLBraceIfMultiline(myCommonSettings.BRACE_STYLE, myCommonSettings.SPACE_BEFORE_DO_LBRACE, true);
    }
    else {
      // The remaining pairs of the while tail use the while parenthesis settings.
      visitLoopHeader(myCommonSettings.SPACE_BEFORE_WHILE_PARENTHESES, myCommonSettings.SPACE_WITHIN_WHILE_PARENTHESES,
                      myCommonSettings.SPACE_BEFORE_DO_LBRACE);
    }
  }

  private void visitSwitchStatement(@NotNull ASTNode node) {
    if (type2 == JSTokenTypes.LPAR) {
      setSingleSpace(myCommonSettings.SPACE_BEFORE_SWITCH_PARENTHESES);
    }
    else if (type1 == JSTokenTypes.LPAR || type2 == JSTokenTypes.RPAR) {
      setSingleSpace(myCommonSettings.SPACE_WITHIN_SWITCH_PARENTHESES);
    }
    else if (type2 == JSTokenTypes.LBRACE) {
      // A switch body written on one line is not kept on one line.
      setSpaceBeforeLBraceIfMultiline(myCommonSettings.BRACE_STYLE, myCommonSettings.SPACE_BEFORE_SWITCH_LBRACE, false);
    }
    else if (type1 == JSTokenTypes.LBRACE || type2 == JSTokenTypes.RBRACE ||
             JSExtendedLanguagesTokenSetProvider.CASE_CLAUSES.contains(type1) || JSExtendedLanguagesTokenSetProvider.CASE_CLAUSES.contains(type2)) {
      // Each case clause and the closing brace start a new line.
      setLineFeed();
    }
  }

  private void visitCaseClause(@NotNull ASTNode node) {
    // case x: has no space and no line break before the colon.
    if (type2 == JSTokenTypes.COLON) {
      forceSingleSpace(false);
    }
    else if (type1 == JSTokenTypes.CASE_KEYWORD) {
      // One space after case and no line break.
      forceSingleSpace(true);
    }
    else if (type1 == JSTokenTypes.COLON && JSExtendedLanguagesTokenSetProvider.BLOCK_STATEMENTS.contains(type2)) {
      // case 1: { ... }: a block after the colon stays on the same line, one space after it.
      setSingleSpace(true);
    }
    else if (type1 == JSTokenTypes.COLON || JSExtendedLanguagesTokenSetProvider.STATEMENTS.contains(type1)) {
      // Statements after the colon, and between statements of one clause, start new lines.
      setLineFeed();
    }
  }

  private void visitTryStatement(@NotNull ASTNode node) {
    if (type1 == JSTokenTypes.TRY_KEYWORD) {
      // The brace after try follows the brace style; a one-line try block may stay so.
      setSpaceBeforeLBraceIfMultiline(myCommonSettings.BRACE_STYLE, myCommonSettings.SPACE_BEFORE_TRY_LBRACE, true);
    }
    else if (type2 == JSElementTypes.CATCH_BLOCK) {
      // catch either starts a new line or follows the closing brace with the configured space.
      if (myCommonSettings.CATCH_ON_NEW_LINE) setLineFeed();
      else setSingleSpace(myCommonSettings.SPACE_BEFORE_CATCH_KEYWORD);
    }
    else if (type2 == JSTokenTypes.FINALLY_KEYWORD) {
      if (myCommonSettings.FINALLY_ON_NEW_LINE) setLineFeed();
      else setSingleSpace(myCommonSettings.SPACE_BEFORE_FINALLY_KEYWORD);
    }
    else if (type1 == JSTokenTypes.FINALLY_KEYWORD) {
      // The brace after finally follows the brace style; a one-line finally block may stay so.
      setSpaceBeforeLBraceIfMultiline(myCommonSettings.BRACE_STYLE, myCommonSettings.SPACE_BEFORE_FINALLY_LBRACE, true);
    }
  }

  private void visitSimpleStatement(@NotNull ASTNode node) {
    if (type2 == JSTokenTypes.SEMICOLON) {
      forceSingleSpace(myCommonSettings.SPACE_BEFORE_SEMICOLON);
    }
    else if (isKeyword(type1)) {
      // After a leading keyword, one space and no line break; for return, a line break after the
      // keyword would end the statement early.
      forceSingleSpace(true);
    }
    else if (type1 == JSTokenTypes.COLON) {
      // after a label
      setSingleSpace(true);
    }
    else if (type2 == JSTokenTypes.COLON) {
      // No space and no line break before a colon in a simple statement.
      forceSingleSpace(false);
    }
  }

  private void visitImportExport(@NotNull ASTNode node) {
    if (type2 == JSTokenTypes.SEMICOLON) {
      forceSingleSpace(myCommonSettings.SPACE_BEFORE_SEMICOLON);
    }
    else if (type1 instanceof JSAttributeListElementType) {
      // A decorator before an export keeps decorator spacing.
      decoratorSpacing();
    }
    else if (type2 == JSTokenTypes.COMMA) {
      // A line break before a comma of an import or export list is not allowed.
      forceSingleSpace(myCommonSettings.SPACE_BEFORE_COMMA);
    }
    else if (type1 == JSTokenTypes.COMMA) {
      setSingleSpace(myCommonSettings.SPACE_AFTER_COMMA);
    }
    else if (type1 == JSTokenTypes.MULT && type2 != JSTokenTypes.AS_KEYWORD) {
      setSingleSpace(true);
    }
    else {
      setSingleSpace(true);
    }
  }

  // ---- dialect constructs: the plain forms; dialects refine them

  protected void visitFlowJSTypeCast(ASTNode node) {
    // A Flow cast (x: T): only the colon is spaced, by the type colon settings, and only when
    // nothing set the result yet.
    if (myResult == null && (type1 == JSTokenTypes.COLON || type2 == JSTokenTypes.COLON)) appendSpacingForTypes();
  }

  protected void visitTypescriptTypeCast(ASTNode node) {
    // <T>x: no space inside the angle brackets or after the closing one.
    if (type1 == JSTokenTypes.LT || type2 == JSTokenTypes.GT || type1 == JSTokenTypes.GT) setSingleSpace(false);
  }

  protected void visitTypescriptAsExpression(ASTNode node) {
    // x as T: every pair of an as expression gets one space.
    setSingleSpace(true);
  }

  protected void visitTypeScriptTypeArgumentList(ASTNode node) {
    // Map<K, V>: no space and no line break just inside the angle brackets.
    if (type1 == JSTokenTypes.LT || type2 == JSTokenTypes.GT) {
      forceSingleSpace(false);
    }
    createCommaSpacing(type1, type2, 0);
  }

  protected void visitTypeScriptTypeParameterList(ASTNode node) {
    // Type parameter lists use the same rules as type argument lists.
    visitTypeScriptTypeArgumentList(node);
  }

  protected void visitTypeScriptTypeParameter(ASTNode node) {
    // Covers the colon and optional marker inside a type parameter.
    if (myResult == null) appendSpacingForTypes();
  }

  protected void visitMappedTypeParameter(final ASTNode node) {
    // Every pair inside a mapped type parameter gets one space.
    setSingleSpace(true);
  }

  public void visitTypeScriptInterface(ASTNode node) {
    appendSpaceBeforeGenerics();
    // An interface header and body are spaced like a class, after type parameters are glued to the
    // name.
    if (myResult == null) processClassOrInterface();
  }

  public void visitObjectType(ASTNode node) {
    // Object types use their own braces setting, separate from object literals.
    forceSpaceInBraces(node, myCustomSettings.SPACES_WITHIN_OBJECT_TYPE_BRACES);
  }

  protected void visitTypeScriptEnum(ASTNode node) {
    if (type2 == JSTokenTypes.LBRACE) {
      // An enum brace follows the class brace style, and a one-line enum body may stay on one
      // line.
      setSpaceBeforeLBraceIfMultiline(myCommonSettings.CLASS_BRACE_STYLE, myCustomSettings.SPACE_BEFORE_CLASS_LBRACE, true);
    }
    else if (type1 == JSTokenTypes.LBRACE || type2 == JSTokenTypes.RBRACE) {
      setLineFeed();
    }
    else {
      // After each member comma a line feed is required, so enum E { A, B } puts each member on
      // its own line; any other pair gets one space.
      createCommaSpacing(type1, type2, 1);
      if (myResult == null) setSingleSpace(true);
    }
  }

  public void visitTypeMember(ASTNode node) {
    // Members of a type are spaced only around their annotation colons and optional markers.
    appendSpacingForTypes();
  }

  protected void visitTypeScriptType(final ASTNode node) {
    if (type2 == JSTokenTypes.LBRACKET || type1 == JSTokenTypes.LBRACKET || type2 == JSTokenTypes.RBRACKET ||
        isDotLike(type1) || isDotLike(type2)) {
      // Array types and qualified type names, like T[] or ns.T, get no space and no line break.
      forceSingleSpace(false);
    }
    else if (myResult == null) {
      // Otherwise commas are tried first, then annotation colons.
      createCommaSpacing(type1, type2, 0);
      if (myResult == null) appendSpacingForTypes();
    }
  }

  protected void visitTypeAlias(final ASTNode node) {
    if (type1 instanceof JSAttributeListElementType) {
      decoratorSpacing();
    }
    else if (myResult == null && type2 != JSTokenTypes.SEMICOLON) {
      forceSingleSpace(true);
    }
  }

  public void visitTypeScriptModule(final ASTNode node) {
    // A module body is spaced like a block.
    processBlock();
  }

  protected void visitTypeScriptImportStatement(ASTNode node) {
    if (type2 == JSTokenTypes.SEMICOLON) {
      forceSingleSpace(myCommonSettings.SPACE_BEFORE_SEMICOLON);
    }
    else if (isKeyword(type1) || isKeyword(type2)) {
      // Keywords in an import-equals statement get one space and no line break.
      forceSingleSpace(true);
    }
  }

  // ---- shared rules

  /**
   * Spaces around the ":" of a type annotation, by the type colon settings.
   */
  protected void appendSpacingForTypes() {
    // The colon of an annotation: before it and after it have separate settings, e.g. x: number
    // with only the after-colon setting on.
    if (type2 == JSTokenTypes.COLON) {
      setSingleSpace(myCustomSettings.SPACE_BEFORE_TYPE_COLON);
    }
    else if (type1 == JSTokenTypes.COLON) {
      setSingleSpace(myCustomSettings.SPACE_AFTER_TYPE_COLON);
    }
    else if (type2 == JSTokenTypes.QUEST) {
      // An optional marker, as in x?: T, sticks to the name with no line break.
      forceSingleSpace(false);
    }
  }

  /**
   * No space before a list of type arguments or parameters: {@code Map<K, V>}.
   */
  protected void appendSpaceBeforeGenerics() {
    // Either the generic-signature element type or a TypeScript type argument or parameter list
    // counts as generics.
    if (type2 == JSElementTypes.GENERIC_SIGNATURE || isTypeArgumentOrParameterList(myChild2)) {
      forceSingleSpace(false);
    }
  }

  private static boolean isTypeArgumentOrParameterList(@NotNull ASTNode node) {
    PsiElement psi = node.getPsi();
    return psi instanceof TypeScriptTypeArgumentList || psi instanceof TypeScriptTypeParameterList;
  }

  /**
   * A decorator or attribute list before the declaration keyword: on its own line if it was, one
   * space otherwise.
   */
  protected void decoratorSpacing() {
    // Exactly one space but line breaks are kept, with blank lines kept up to the setting; so @dec
    // class A stays on one line, and a decorator already on its own line stays there.
    myResult = Spacing.createSpacing(1, 1, 0, true, myCommonSettings.KEEP_BLANK_LINES_IN_CODE);
  }

  /**
   * Spacing around a comma, by the comma settings; {@code lineFeedsAfterComma} line breaks are
   * required after it (0 keeps the items on one line).
   */
  protected void createCommaSpacing(@Nullable IElementType type1, @Nullable IElementType type2, int lineFeedsAfterComma) {
    if (type2 == JSTokenTypes.COMMA) {
      // A line break before a comma is not allowed.
      forceSingleSpace(myCommonSettings.SPACE_BEFORE_COMMA);
    }
    else if (type1 == JSTokenTypes.COMMA) {
      // After a comma comes the configured space, and lineFeedsAfterComma line breaks are
      // required; the enum rule passes 1, so each member goes on its own line.
      int spaces = myCommonSettings.SPACE_AFTER_COMMA ? 1 : 0;
      myResult = Spacing.createSpacing(spaces, spaces, lineFeedsAfterComma, myCommonSettings.KEEP_LINE_BREAKS,
                                       myCommonSettings.KEEP_BLANK_LINES_IN_CODE);
    }
  }

  /**
   * The space before an opening brace by the brace style: on the same line ({@code spaceBefore}
   * decides one space or none), on the next line, or on the next line only when the header wraps.
   * A block written on one line stays so when {@code keepOneLineBlock}.
   */
  protected void setSpaceBeforeLBraceIfMultiline(int braceStyle, boolean spaceBefore, boolean keepOneLineBlock) {
    int spaces = spaceBefore ? 1 : 0;
    // Counts as a one-line block only when the block is non-empty and its text has no line break;
    // e.g. { return 1; } qualifies and stays on the header's line.
    boolean oneLineBlock = keepOneLineBlock && myChild2.getTextLength() > 0 && !myChild2.textContains('\n');
    if (braceStyle == CommonCodeStyleSettings.END_OF_LINE || oneLineBlock) {
      myResult = Spacing.createSpacing(spaces, spaces, 0, myCommonSettings.KEEP_LINE_BREAKS, 0);
    }
    else if (braceStyle == CommonCodeStyleSettings.NEXT_LINE_IF_WRAPPED) {
      // The dependent range runs from the start of the parent to the end of the child before the
      // brace, that is the whole header; when that header wraps, e.g. a long if condition split
      // over two lines, the brace moves to the next line.
      int start = myParent.getTextRange().getStartOffset();
      int end = myChild1.getTextRange().getEndOffset();
      myResult = Spacing.createDependentLFSpacing(spaces, spaces, new TextRange(start, end),
                                                  myCommonSettings.KEEP_LINE_BREAKS, 0);
    }
    else {
      // Any other style puts the brace on its own line.
      myResult = Spacing.createSpacing(0, 0, 1, myCommonSettings.KEEP_LINE_BREAKS, 0);
    }
  }

  /**
   * Inside braces of a node (object literal, pattern, type): the given space when the node is one
   * line, line breaks kept otherwise; delimiters take the comma spacing.
   */
  protected void forceSpaceInBraces(@NotNull ASTNode node,
                                    boolean space,
                                    @NotNull Predicate<IElementType> isLBrace,
                                    @NotNull Predicate<IElementType> isRBrace,
                                    @NotNull Predicate<IElementType> isDelimiter) {
    // Empty braces {} get no space.
    if (type1 != null && type2 != null && isLBrace.test(type1) && isRBrace.test(type2)) {
      setSingleSpace(false);
    }
    else if (type1 != null && isLBrace.test(type1) || type2 != null && isRBrace.test(type2)) {
      int spaces = space ? 1 : 0;
      // Depends on the node's whole range: a node written on one line gets the configured space,
      // e.g. { a: 1 } with the setting on, and a multi-line node gets line breaks at its braces.
      myResult = Spacing.createDependentLFSpacing(spaces, spaces, node.getTextRange(), myCommonSettings.KEEP_LINE_BREAKS,
                                                  myCommonSettings.KEEP_BLANK_LINES_IN_CODE);
    }
    else if (type2 != null && isDelimiter.test(type2)) {
      forceSingleSpace(false);
    }
    else if (type1 != null && isDelimiter.test(type1)) {
      // A delimiter other than a comma always gets a space after it; a comma follows the
      // space-after-comma setting.
      setSingleSpace(type1 != JSTokenTypes.COMMA || myCommonSettings.SPACE_AFTER_COMMA);
    }
  }

  protected void forceSpaceInBraces(@NotNull ASTNode node, boolean space) {
    // The plain form uses braces and commas; other brace and delimiter tokens can be passed to the
    // general form.
    forceSpaceInBraces(node, space,
                       type -> type == JSTokenTypes.LBRACE,
                       type -> type == JSTokenTypes.RBRACE,
                       type -> type == JSTokenTypes.COMMA);
  }

  protected void forceSpacesInBrackets(boolean space) {
    if (type1 == JSTokenTypes.LBRACKET && type2 == JSTokenTypes.RBRACKET) {
      setSingleSpace(false);
    }
    else if (type1 == JSTokenTypes.LBRACKET || type2 == JSTokenTypes.RBRACKET) {
      setSingleSpace(space);
    }
    else {
      // Between elements only the comma rules apply.
      createCommaSpacing(type1, type2, 0);
    }
  }

  private void processCommonTokens() {
    // Fallback when no visit set a result: only semicolons and commas get a rule, and every other
    // pair stays null.
    if (type2 == JSTokenTypes.SEMICOLON) {
      setSingleSpace(myCommonSettings.SPACE_BEFORE_SEMICOLON);
    }
    else if (type1 == JSTokenTypes.COMMA || type2 == JSTokenTypes.COMMA) {
      createCommaSpacing(type1, type2, 0);
    }
  }

  /**
   * The given space (or none), keeping line breaks as the settings say.
   */
  protected void setSingleSpace(boolean space) {
    int spaces = space ? 1 : 0;
    // Line breaks survive when keep-line-breaks is on, so a pair the user wrapped is not joined.
    myResult = Spacing.createSpacing(spaces, spaces, 0, myCommonSettings.KEEP_LINE_BREAKS, myCommonSettings.KEEP_BLANK_LINES_IN_CODE);
  }

  /**
   * The given space (or none) and no line break.
   */
  protected void forceSingleSpace(boolean space) {
    int spaces = space ? 1 : 0;
    // Removes line breaks and blank lines as well.
    myResult = Spacing.createSpacing(spaces, spaces, 0, false, 0);
  }

  private void setLineFeed() {
    // Exactly one line break is required, and blank lines are kept up to the setting.
    myResult = Spacing.createSpacing(0, 0, 1, myCommonSettings.KEEP_LINE_BREAKS, myCommonSettings.KEEP_BLANK_LINES_IN_CODE);
  }

  private void setBlankLines(int blankLines) {
    // n blank lines need n + 1 line feeds: with a setting of 1, two line feeds are required, and
    // blank lines are kept up to the larger of that count and the keep setting, so the required
    // ones are never trimmed.
    int lineFeeds = blankLines + 1;
    myResult = Spacing.createSpacing(0, 0, lineFeeds, myCommonSettings.KEEP_LINE_BREAKS,
                                     Math.max(blankLines, myCommonSettings.KEEP_BLANK_LINES_IN_CODE));
  }

  private static boolean hasLineBreakBefore(@NotNull ASTNode node) {
    // Only the whitespace node directly before the child is inspected.
    ASTNode previous = node.getTreePrev();
    return previous != null && previous.getElementType() == JSTokenTypes.WHITE_SPACE && previous.textContains('\n');
  }

  private static boolean isKeyword(@Nullable IElementType type) {
    // A keyword is recognised by the class of its element type, not by a fixed token set.
    return type instanceof JSKeywordElementType;
  }
}
