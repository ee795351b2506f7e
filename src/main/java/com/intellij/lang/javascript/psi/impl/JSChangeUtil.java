package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSParenthesesUtils;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Changes of the JavaScript tree: making nodes from text in the dialect of a context, adding and
 * replacing elements with the commas, semicolons and line breaks the language needs around them.
 */
public final class JSChangeUtil {
  /**
   * Names of the standard global objects, which are never taken for a module or a class of the
   * project.
   */
  private static final Set<String> WELL_KNOWN_PREDEFINED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
    "Object", "Function", "Array", "String", "Number", "Boolean", "Symbol", "Date", "RegExp", "Math", "JSON", "Error", "EvalError",
    "RangeError", "ReferenceError", "SyntaxError", "TypeError", "URIError", "Promise", "Map", "Set", "WeakMap", "WeakSet", "Proxy",
    "Reflect", "ArrayBuffer", "DataView", "BigInt", "Intl", "undefined", "NaN", "Infinity", "arguments", "window", "document",
    "console", "global", "globalThis", "module", "exports", "require", "process")));

  private JSChangeUtil() {
  }

  @NotNull
  public static PsiFile createJSFileFromText(@NotNull final Project project, @NotNull final String text, @Nullable final Language language) {
    // A null language or one that is not a JavaScript dialect falls back to ECMAScript 6.
    final JSLanguageDialect dialect = language instanceof JSLanguageDialect ? (JSLanguageDialect)language : JavaScriptSupportLoader.ECMA_SCRIPT_6;
    // The file name only carries the dialect's extension; the text is parsed in that dialect.
    return PsiFileFactory.getInstance(project).createFileFromText("dummy." + dialect.getFileExtension(), dialect, text);
  }

  @Nullable
  public static ASTNode createJSTreeFromText(@NotNull final Project project, @NotNull final String text) {
    return createJSTreeFromText(project, text, JavaScriptSupportLoader.ECMA_SCRIPT_6);
  }

  /**
   * The first node of the text parsed as a file of the language, whitespace skipped.
   */
  @Nullable
  public static ASTNode createJSTreeFromText(@NotNull final Project project, @NotNull final String text, @Nullable final Language language) {
    final PsiFile file = createJSFileFromText(project, text, language);
    final ASTNode fileNode = file.getNode();
    // Leading whitespace is skipped, so the result is the first real node. It is null when the
    // file has no tree.
    return fileNode != null ? TreeUtil.skipElements(fileNode.getFirstChildNode(), TokenSet.create(JSTokenTypes.WHITE_SPACE)) : null;
  }

  @NotNull
  public static ASTNode createJSTreeFromTextWithContext(@NotNull final String text, @NotNull final PsiElement context) {
    final ASTNode node = createJSTreeFromText(context.getProject(), text, JSPsiElementFactory.getDialect(context));
    // Unlike createJSTreeFromText, an empty parse throws here instead of returning null.
    if (node == null) throw new IncorrectOperationException("Cannot parse '" + text + "'");
    return node;
  }

  @NotNull
  public static ASTNode createExpressionFromText(@NotNull final Project project, @NotNull final String text) {
    final PsiFile file = createJSFileFromText(project, text, JavaScriptSupportLoader.ECMA_SCRIPT_6);
    // Only the first top-level expression statement is used. Text that does not start with one
    // throws.
    final JSExpressionStatement statement = PsiTreeUtil.getChildOfType(file, JSExpressionStatement.class);
    final JSExpression expression = statement != null ? statement.getExpression() : null;
    if (expression == null) throw new IncorrectOperationException("Cannot create an expression from '" + text + "'");
    return expression.getNode();
  }

  @NotNull
  public static ASTNode createExpressionWithContext(@NotNull final String text, @NotNull final PsiElement context) {
    return JSPsiElementFactory.createJSExpression(text, context).getNode();
  }

  @Nullable
  public static ASTNode tryCreateExpressionWithContext(@NotNull final String text, @NotNull final PsiElement context) {
    try {
      return createExpressionWithContext(text, context);
    }
    catch (IncorrectOperationException e) {
      // Parse failures are turned into null, for callers that only probe whether the text is an
      // expression.
      return null;
    }
  }

  /**
   * The expression the text makes in the given dialect, resolving in the context; null when the
   * text is not one expression.
   */
  @Nullable
  public static ASTNode tryCreateExpressionWithContext(@NotNull final String text, @NotNull final PsiElement context,
                                                       @Nullable final JSLanguageDialect dialect) {
    // Without a dialect, the context's own dialect is used through the other overload.
    if (dialect == null) return tryCreateExpressionWithContext(text, context);
    final PsiFile file = createJSFileFromText(context.getProject(), text, dialect);
    // The context key on the scratch file lets the parsed expression resolve as if it stood at the
    // context.
    file.putUserData(JSResolveUtil.contextKey, context);
    final JSExpressionStatement statement = PsiTreeUtil.getChildOfType(file, JSExpressionStatement.class);
    final JSExpression expression = statement != null ? statement.getExpression() : null;
    return expression != null ? expression.getNode() : null;
  }

  @NotNull
  public static <T extends JSExpression> T createExpressionPsiWithContext(@NotNull final String text, @NotNull final PsiElement context,
                                                                          @NotNull final Class<T> expressionClass) {
    return JSPsiElementFactory.createJSExpression(text, context, expressionClass);
  }

  @NotNull
  public static ASTNode createStatementFromTextWithContext(@NotNull final String text, @NotNull final PsiElement context) {
    return JSPsiElementFactory.createJSSourceElement(text, context).getNode();
  }

  /**
   * The statement (or other top-level element) the text makes, of the given class.
   */
  @NotNull
  public static <T extends PsiElement> T createStatementPsiFromTextWithContext(@NotNull final String text, @NotNull final PsiElement context,
                                                                               @NotNull final Class<T> statementClass) {
    return JSPsiElementFactory.createJSSourceElement(text, context, statementClass);
  }

  /**
   * An identifier token with the name, parsed in the language.
   */
  @NotNull
  public static ASTNode createNameIdentifier(@NotNull final Project project, @NotNull final String name, @Nullable final Language language) {
    // The ";" makes the name an expression statement whose reference holds the identifier token.
    // Text that is not a reference name throws.
    final PsiFile file = createJSFileFromText(project, name + ";", language);
    final JSReferenceExpression reference = PsiTreeUtil.findChildOfType(file, JSReferenceExpression.class);
    final PsiElement nameElement = reference != null ? reference.getReferenceNameElement() : null;
    if (nameElement == null) throw new IncorrectOperationException("Cannot create a name from '" + name + "'");
    return nameElement.getNode();
  }

  @NotNull
  public static ASTNode createNameIdentifierWithContext(@NotNull final String name, @NotNull final PsiElement context) {
    return createNameIdentifier(context.getProject(), name, JSPsiElementFactory.getDialect(context));
  }

  /**
   * The name of a property: an identifier when the name is one, a string literal otherwise, kept as
   * a string literal when the old name was one.
   */
  @NotNull
  public static ASTNode createPropertyNameWithContext(@NotNull final String name, @NotNull final ASTNode oldName) {
    final PsiElement context = oldName.getPsi();
    // The new name is quoted if the old name was a string literal or literal expression, or if it
    // is not a valid identifier. For example, my-key becomes "my-key", with characters escaped.
    final boolean quoted = JSTokenTypes.STRING_LITERALS.contains(oldName.getElementType()) ||
                           oldName.getElementType() == JSElementTypes.LITERAL_EXPRESSION ||
                           !JSRefactoringUtil.isValidIdentifier(name, context.getProject());
    final String nameText = quoted ? "\"" + StringUtil.escapeStringCharacters(name) + "\"" : name;
    // The name is parsed inside "{name: 0}". The 0 only completes the property, and the first
    // property holds the name.
    final JSObjectLiteralExpression literal = JSPsiElementFactory.createJSExpression("{" + nameText + ": 0}", context, JSObjectLiteralExpression.class);
    final JSProperty property = literal.getProperties()[0];
    final ASTNode nameNode = property.findNameIdentifier();
    if (nameNode == null) throw new IncorrectOperationException("Cannot create a property name from '" + name + "'");
    return nameNode;
  }

  /**
   * A member parsed inside a class of the dialect.
   */
  @NotNull
  public static ASTNode createClassMemberFromText(@NotNull final Project project, @NotNull final String text, @Nullable final JSLanguageDialect dialect) {
    // The line breaks inside "class A { }" put the member on its own lines, so it parses as a
    // member.
    final PsiFile file = createJSFileFromText(project, "class A {\n" + text + "\n}", dialect);
    final JSClass jsClass = PsiTreeUtil.findChildOfType(file, JSClass.class);
    final PsiElement member = jsClass != null ? findFirstMember(jsClass) : null;
    if (member == null) throw new IncorrectOperationException("Cannot create a class member from '" + text + "'");
    return member.getNode();
  }

  @Nullable
  private static PsiElement findFirstMember(@NotNull final JSClass jsClass) {
    // The scan starts after the opening brace, so the class name and its header are not taken for
    // a member. Without a brace it starts at the first child.
    final ASTNode brace = jsClass.getNode().findChildByType(JSTokenTypes.LBRACE);
    for (PsiElement child = brace != null ? brace.getPsi().getNextSibling() : jsClass.getFirstChild(); child != null; child = child.getNextSibling()) {
      // The first JavaScript element after the brace is the member.
      if (child instanceof JSElement) return child;
    }
    return null;
  }

  @NotNull
  public static <T extends PsiElement> T createClassMemberPsiFromTextWithContext(@NotNull final String text, @NotNull final PsiElement context,
                                                                                 @NotNull final Class<T> memberClass) {
    final PsiElement member = createClassMemberFromText(context.getProject(), text, JSPsiElementFactory.getDialect(context)).getPsi();
    // A member of another type throws IncorrectOperationException rather than failing in the cast.
    if (!memberClass.isInstance(member)) {
      throw new IncorrectOperationException("Cannot create " + memberClass.getSimpleName() + " from '" + text + "'");
    }
    return memberClass.cast(member);
  }

  /**
   * A property parsed inside an object literal.
   */
  @NotNull
  public static PsiElement createObjectLiteralPropertyFromText(@NotNull final String text, @NotNull final PsiElement context) {
    // Spreads count, so "...rest" is accepted. Only the first property is returned.
    final JSObjectLiteralExpression literal = JSPsiElementFactory.createJSExpression("{" + text + "}", context, JSObjectLiteralExpression.class);
    final JSElement[] properties = literal.getPropertiesIncludingSpreads();
    if (properties.length == 0) throw new IncorrectOperationException("Cannot create a property from '" + text + "'");
    return properties[0];
  }

  /**
   * A parameter parsed in the parameter list of a function.
   */
  @NotNull
  public static PsiElement createParameter(@NotNull final String text, @NotNull final PsiElement context) {
    // The text is parsed as the parameters of "function f(...) {}". Only the first parameter is
    // returned, and an empty list throws.
    final JSFunction function = JSPsiElementFactory.createJSSourceElement("function f(" + text + ") {}", context, JSFunction.class);
    final JSParameterList parameterList = function.getParameterList();
    final JSParameterListElement[] parameters = parameterList != null ? parameterList.getParameters() : JSParameterListElement.EMPTY_ARRAY;
    if (parameters.length == 0) throw new IncorrectOperationException("Cannot create a parameter from '" + text + "'");
    return parameters[0];
  }

  @NotNull
  public static PsiElement createCommaPsiElement(@NotNull final PsiElement context) {
    return createTokenElement(context, JSTokenTypes.COMMA, ",");
  }

  /**
   * The separator of type members: a semicolon, or a comma when the code style asks for one.
   */
  @NotNull
  public static PsiElement createSemicolonPsiElement(@NotNull final PsiElement context, @NotNull final String semicolon) {
    // Only the exact text "," gives a comma; any other text gives a semicolon.
    return ",".equals(semicolon) ? createCommaPsiElement(context) : createTokenElement(context, JSTokenTypes.SEMICOLON, ";");
  }

  @NotNull
  public static PsiElement createTokenElement(@NotNull final PsiElement context, @NotNull final IElementType type, @NotNull final String text) {
    // The result is a lone leaf, not yet part of any tree.
    return ASTFactory.leaf(type, text).getPsi();
  }

  @NotNull
  public static PsiElement createTypeScriptType(@NotNull final String text, @NotNull final PsiElement context) {
    return JSPsiElementFactory.createTypeScriptType(text, context);
  }

  /**
   * An element to write the type with in the dialect of the context: a TypeScript type, or a
   * reference in ActionScript; null when the dialect writes types only in comments.
   */
  @Nullable
  public static PsiElement tryCreateTypeElement(@NotNull final String type, @NotNull final PsiElement context) {
    try {
      // TypeScript and Flow are checked before ActionScript. Every other dialect, and any text
      // that does not parse, gives null.
      if (DialectDetector.isTypeScriptOrFlow(context)) return JSPsiElementFactory.createTypeScriptType(type, context);
      if (DialectDetector.isActionScript(context)) return JSPsiElementFactory.createJSExpression(type, context, JSReferenceExpression.class);
    }
    catch (IncorrectOperationException e) {
      return null;
    }
    return null;
  }

  @NotNull
  public static JSExpression wrapInParentheses(@NotNull final JSExpression expression) {
    return JSPsiElementFactory.createJSExpression("(" + expression.getText() + ")", expression, JSParenthesizedExpression.class);
  }

  /**
   * Replaces the expression, putting the new one in parentheses when the place needs them.
   */
  @NotNull
  public static JSExpression replaceExpression(@NotNull final JSExpression oldExpr, @NotNull final JSExpression newExpr) {
    // Parentheses are added when precedence requires them, such as putting "a + b" in place of x
    // in "x * 2".
    final JSExpression toInsert = JSParenthesesUtils.needsParenthesis(oldExpr, newExpr) ? wrapInParentheses(newExpr) : newExpr;
    return (JSExpression)JSElementImpl.replaceInParent(oldExpr, toInsert);
  }

  @NotNull
  public static JSStatement replaceStatement(@NotNull final JSSourceElement oldStatement, @NotNull final JSStatement newStatement) {
    return (JSStatement)JSElementImpl.replaceInParent(oldStatement, newStatement);
  }

  @NotNull
  public static JSElement replaceElement(@NotNull final JSElement oldElement, @NotNull final JSElement newElement) {
    return (JSElement)JSElementImpl.replaceInParent(oldElement, newElement);
  }

  /**
   * Adds a copy of the element before the anchor (at the end when there is none) and reformats it;
   * a statement or a class member is put on a line of its own.
   */
  @NotNull
  public static PsiElement doAddBefore(@NotNull final PsiElement parent, @NotNull final PsiElement element, @Nullable final PsiElement anchor) {
    final PsiElement added = doDoAddBefore(parent, element, anchor);
    // A line break goes before the anchor only when no whitespace between them holds one. With no
    // anchor, the element is appended and nothing is added.
    if (added instanceof JSSourceElement && anchor != null && !isLineBreakBetween(added.getNode(), anchor.getNode())) {
      addWs(parent.getNode(), anchor.getNode(), "\n");
    }
    return added;
  }

  /**
   * Adds a copy of the element after the anchor (at the start when there is none).
   */
  @NotNull
  public static PsiElement doAddAfter(@NotNull final PsiElement parent, @NotNull final PsiElement element, @Nullable final PsiElement anchor) {
    // With no anchor, the element goes before the first child, that is at the start of the parent.
    final PsiElement next = anchor != null ? anchor.getNextSibling() : parent.getFirstChild();
    final PsiElement added = doDoAddBefore(parent, element, next);
    // The line break is put before the added element, between it and the anchor.
    if (added instanceof JSSourceElement && anchor != null && !isLineBreakBetween(anchor.getNode(), added.getNode())) {
      addWs(parent.getNode(), added.getNode(), "\n");
    }
    return added;
  }

  @NotNull
  public static PsiElement doDoAddBefore(@NotNull final PsiElement parent, @NotNull final PsiElement element, @Nullable final PsiElement anchor) {
    final PsiElement added = doDoAddBeforePure(parent, element, anchor);
    // Only the new node is reformatted; the rest of the parent is left alone.
    CodeStyleManager.getInstance(parent.getProject()).reformatNewlyAddedElement(parent.getNode(), added.getNode());
    return added;
  }

  /**
   * Adds a copy of the element before the anchor and nothing else: no line break, no reformat.
   */
  @NotNull
  public static PsiElement doDoAddBeforePure(@NotNull final PsiElement parent, @NotNull final PsiElement element, @Nullable final PsiElement anchor) {
    // A copy is inserted, so the passed element stays where it was. A null anchor adds at the end.
    final ASTNode copy = element.getNode().copyElement();
    parent.getNode().addChild(copy, anchor != null ? anchor.getNode() : null);
    return copy.getPsi();
  }

  @NotNull
  public static Pair<PsiElement, PsiElement> doAddRangeBefore(@NotNull final PsiElement parent, @NotNull final PsiElement first,
                                                              @NotNull final PsiElement last, @Nullable final PsiElement anchor) {
    PsiElement firstAdded = null;
    PsiElement lastAdded = null;
    // Every sibling is copied before the same anchor, so the copies keep their order. The loop
    // stops at last, or at the end of the siblings if last is never reached. No line breaks are
    // added and nothing is reformatted.
    for (PsiElement element = first; element != null; element = element.getNextSibling()) {
      lastAdded = doDoAddBeforePure(parent, element, anchor);
      if (firstAdded == null) firstAdded = lastAdded;
      if (element == last) break;
    }
    return Pair.create(firstAdded, lastAdded);
  }

  @NotNull
  public static Pair<PsiElement, PsiElement> doAddRangeAfter(@NotNull final PsiElement parent, @NotNull final PsiElement first,
                                                             @NotNull final PsiElement last, @Nullable final PsiElement anchor) {
    // With no anchor, the range goes before the first child.
    return doAddRangeBefore(parent, first, last, anchor != null ? anchor.getNextSibling() : parent.getFirstChild());
  }

  public static void addWs(@NotNull final ASTNode parent, @Nullable final ASTNode anchorBefore, @NotNull final String whitespace) {
    parent.addLeaf(JSTokenTypes.WHITE_SPACE, whitespace, anchorBefore);
  }

  private static boolean isLineBreakBetween(@NotNull final ASTNode first, @NotNull final ASTNode second) {
    // Only whitespace nodes between the two are checked, so a line break inside a comment does not
    // count. If second does not follow first, the scan runs to the end of the siblings.
    for (ASTNode node = first.getTreeNext(); node != null && node != second; node = node.getTreeNext()) {
      if (node.getElementType() == JSTokenTypes.WHITE_SPACE && node.textContains('\n')) return true;
    }
    return false;
  }

  /**
   * Puts a comma between an added element and the one it was added after.
   */
  public static void addCommaIfNeeded(@NotNull final PsiElement added, @NotNull final PsiElement anchor) {
    // A comma is added only when the added node directly follows the anchor, with only comments
    // and whitespace between. It goes right before the added node.
    final ASTNode next = TreeUtil.skipElements(anchor.getNode().getTreeNext(), JSTokenTypes.COMMENTS_AND_WHITESPACES);
    if (next != null && next == added.getNode()) {
      added.getParent().getNode().addLeaf(JSTokenTypes.COMMA, ",", added.getNode());
    }
  }

  /**
   * Puts the commas an element added to a list between the brackets needs: before it when an
   * element precedes it, after it when an element follows it. The adders are those of the list
   * element, so the commas are added without coming back here.
   */
  public static void addCommaIfNeeded(@NotNull final PsiElement added,
                                      @NotNull final IElementType openBracket,
                                      @NotNull final IElementType closeBracket,
                                      @NotNull final BiFunction<PsiElement, PsiElement, PsiElement> addBefore,
                                      @NotNull final BiFunction<PsiElement, PsiElement, PsiElement> addAfter) {
    final ASTNode addedNode = added.getNode();
    final ASTNode previous = TreeUtil.skipElementsBack(addedNode.getTreePrev(), JSTokenTypes.COMMENTS_AND_WHITESPACES);
    // No comma is added after the opening bracket or an existing comma, nor when nothing precedes
    // the element.
    if (previous != null && previous.getElementType() != openBracket && previous.getElementType() != JSTokenTypes.COMMA) {
      addBefore.apply(createCommaPsiElement(added), added);
    }
    final ASTNode next = TreeUtil.skipElements(addedNode.getTreeNext(), JSTokenTypes.COMMENTS_AND_WHITESPACES);
    // The same rule holds on the right: no comma before the closing bracket, an existing comma, or
    // the end.
    if (next != null && next.getElementType() != closeBracket && next.getElementType() != JSTokenTypes.COMMA) {
      addAfter.apply(createCommaPsiElement(added), added);
    }
  }

  /**
   * Removes an element of a comma-separated list with the comma after it, or with the comma before
   * it when it is the last element.
   */
  public static void removeRangeWithRemovalOfCommas(@NotNull final PsiElement element, @NotNull final PsiElement[] elements) {
    final ASTNode node = element.getNode();
    final ASTNode parent = node.getTreeParent();
    // Whether the element is last is decided by identity with the last array entry. An empty array
    // means not last.
    final boolean isLast = elements.length > 0 && elements[elements.length - 1] == element;
    if (!isLast) {
      // A middle element goes with the comma after it and one whitespace leaf after that. Removing
      // a from "a, b" gives "b".
      final ASTNode next = TreeUtil.skipElements(node.getTreeNext(), JSTokenTypes.COMMENTS_AND_WHITESPACES);
      if (next != null && next.getElementType() == JSTokenTypes.COMMA) {
        final ASTNode afterComma = next.getTreeNext();
        parent.removeRange(node, afterComma != null && afterComma.getElementType() == JSTokenTypes.WHITE_SPACE ? afterComma.getTreeNext() : afterComma);
        return;
      }
    }
    else if (elements.length > 1) {
      // The last of several elements goes with the comma before it and everything between.
      // Removing b from "a, b" gives "a".
      final ASTNode previous = TreeUtil.skipElementsBack(node.getTreePrev(), JSTokenTypes.COMMENTS_AND_WHITESPACES);
      if (previous != null && previous.getElementType() == JSTokenTypes.COMMA) {
        parent.removeRange(previous, node.getTreeNext());
        return;
      }
    }
    // With no adjacent comma, or when it is the only element, only the element itself is removed.
    parent.removeChild(node);
  }

  /**
   * The keyword a new variable is declared with at the context.
   */
  @NotNull
  public static String getVariablePrefix(@NotNull final PsiElement context) {
    // ES6 contexts get "let"; all others get "var".
    return DialectDetector.isES6(context) ? "let" : "var";
  }

  public static boolean isWellKnownPredefined(@NotNull final String name) {
    return WELL_KNOWN_PREDEFINED.contains(name);
  }

  public static boolean isSourceElementOrComment(@NotNull final PsiElement element) {
    return element instanceof JSSourceElement || element instanceof PsiComment;
  }

  /**
   * The scope a new name made at the element lives in: the nearest function, or the file.
   */
  @NotNull
  public static PsiElement getScopeElementInFile(@NotNull final PsiElement element) {
    // The containing file is the fallback when no function or file ancestor is found.
    final PsiElement scope = PsiTreeUtil.getParentOfType(element, JSFunction.class, PsiFile.class);
    return scope != null ? scope : element.getContainingFile();
  }

  /**
   * The base name, or the base name with the first number that makes it unused in the scope.
   */
  @NotNull
  public static String generateNewVarName(@NotNull final String baseName, @NotNull final PsiElement scope) {
    // Both declared names and referenced names count. A name that is only used, such as a global,
    // is therefore not reused.
    final Set<String> usedNames = new HashSet<>();
    for (PsiNamedElement element : PsiTreeUtil.findChildrenOfType(scope, PsiNamedElement.class)) {
      final String name = element.getName();
      if (name != null) usedNames.add(name);
    }
    for (JSReferenceExpression reference : PsiTreeUtil.findChildrenOfType(scope, JSReferenceExpression.class)) {
      final String name = reference.getReferenceName();
      if (name != null) usedNames.add(name);
    }
    String name = baseName;
    // The base name is tried first, then numbers from 1 upward. If "item" is taken and "item1" is
    // free, the result is "item1".
    for (int i = 1; usedNames.contains(name); i++) {
      name = baseName + i;
    }
    return name;
  }

  /**
   * Moves over the siblings (forward or backward) that the condition accepts and gives the first one
   * it does not, the place to insert at; null when every sibling was accepted.
   */
  @Nullable
  public static PsiElement findInsertionPlaceStartingFrom(@Nullable final PsiElement start, final boolean forward,
                                                          @NotNull final Function<PsiElement, Boolean> condition) {
    PsiElement element = start;
    while (element != null) {
      // Whitespace and comments are always passed over. A condition that returns null or false
      // counts as not accepted and stops the scan there.
      if (!(element instanceof PsiWhiteSpace) && !(element instanceof PsiComment) && !Boolean.TRUE.equals(condition.apply(element))) {
        return element;
      }
      element = forward ? element.getNextSibling() : element.getPrevSibling();
    }
    return null;
  }
}
