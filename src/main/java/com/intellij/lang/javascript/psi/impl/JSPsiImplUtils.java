package com.intellij.lang.javascript.psi.impl;

import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamedElementBase;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers the PSI implementations share: names and name identifiers of declarations, namespaces
 * and qualified names, declared types, the parts of functions (arrow, body, returned expression),
 * modifiers, comments around statements.
 */
public final class JSPsiImplUtils {
  /**
   * A function with no substitution of its type parameters.
   */
  public static final com.intellij.util.Function<JSFunctionItem, JSFunctionWithSubstitutor> TO_FUNCTION_WITH_SUBSTITUTOR =
    function -> new JSFunctionWithSubstitutor(function, JSTypeSubstitutor.EMPTY);

  /**
   * The function (none for null) as a collection of functions with no substitution.
   */
  public static final Function<JSFunctionItem, Collection<JSFunctionWithSubstitutor>> TO_FUNCTIONS_COLLECTION_WITH_SUBSTITUTOR =
    function -> function == null ? Collections.emptyList()
                                 : Collections.singletonList(TO_FUNCTION_WITH_SUBSTITUTOR.fun(function));

  private static final String USE_STRICT = "use strict";

  /**
   * Only static helpers; there are no instances.
   */
  private JSPsiImplUtils() {
  }

  // ---------------------------------------------------------------- names

  /**
   * The name written by a name identifier: a quoted name without its quotes, the last part of a
   * qualified (reference) name, otherwise the text.
   */
  @Nullable
  public static String getNameFromIdentifier(@NotNull ASTNode identifier) {
    PsiElement psi = identifier.getPsi();
    // A qualified name gives its last part: "a.b.c" gives "c".
    if (psi instanceof JSReferenceExpression) {
      return ((JSReferenceExpression)psi).getReferenceName();
    }
    IElementType type = identifier.getElementType();
    String text = identifier.getText();
    // Both string tokens and quoted literal expressions lose their quotes: "'foo'" gives foo.
    if (JSTokenTypes.STRING_LITERALS.contains(type) || psi instanceof JSLiteralExpression && ((JSLiteralExpression)psi).isQuotedLiteral()) {
      return StringUtil.unquoteString(text);
    }
    // Other names, numbers among them, are returned as written.
    return text;
  }

  /**
   * The name identifier of a function: the identifier (or qualified reference, in ActionScript)
   * before its parameter list. For a function expression, only a name of its own counts when
   * ownNameOnly is set; otherwise a name of the property holding it does too.
   */
  @Nullable
  public static ASTNode findNameIdentifierOfFunction(@NotNull ASTNode functionNode) {
    // The name of a property holding a function expression counts too.
    return findNameIdentifierOfFunction(functionNode, false);
  }

  @Nullable
  public static ASTNode findNameIdentifierOfFunction(@NotNull ASTNode functionNode, boolean ownNameOnly) {
    // The name must come before the parameter list, arrow or body, so only the direct children up
    // to that point are scanned.
    for (ASTNode child = functionNode.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      IElementType type = child.getElementType();
      // Stopping here keeps a parameter or a name in the body from being taken for the function
      // name.
      if (JSElementTypes.PARAMETER_LISTS.contains(type) || type == JSTokenTypes.LPAR || type == JSTokenTypes.EQGT ||
          child.getPsi() instanceof JSBlockStatement) {
        break;
      }
      // The function keyword itself is never the name.
      if (type == JSTokenTypes.FUNCTION_KEYWORD) continue;
      // A modifier keyword is skipped only when another name follows it: "get foo()" gives foo,
      // while "get()" gives get. String and number literals are names too, as in "'a b'() {}".
      if (JSKeywordSets.IDENTIFIER_NAMES.contains(type) && !isAccessorOrModifierKeyword(child) ||
          type == JSTokenTypes.STRING_LITERAL || type == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL || type == JSTokenTypes.NUMERIC_LITERAL ||
          child.getPsi() instanceof JSReferenceExpression) {
        return child;
      }
    }
    // The name of the holding property is used only when the function has no name of its own
    // before its parameters.
    if (!ownNameOnly) {
      // For "foo: function() {}", this gives foo.
      PsiElement parent = functionNode.getTreeParent() != null ? functionNode.getTreeParent().getPsi() : null;
      if (parent instanceof JSProperty) {
        return ((JSProperty)parent).findNameIdentifier();
      }
    }
    return null;
  }

  /**
   * Keywords that may stand before the name of a function or a method (get, set, static, async...)
   * when another name follows them; such a keyword alone is the name ("get() {}").
   */
  private static boolean isAccessorOrModifierKeyword(@NotNull ASTNode node) {
    IElementType type = node.getElementType();
    // Only tokens of keyword types can be modifiers; a token typed IDENTIFIER is always the name.
    if (type == JSTokenTypes.IDENTIFIER) return false;
    for (ASTNode next = node.getTreeNext(); next != null; next = next.getTreeNext()) {
      IElementType nextType = next.getElementType();
      if (next.getPsi() instanceof PsiWhiteSpace || next.getPsi() instanceof PsiComment) continue;
      // The generator star may stand between a modifier and the name, as in "async *gen()".
      if (nextType == JSTokenTypes.MULT) continue;
      // The keyword is a modifier only if a name of some kind follows it; a "(" after it makes the
      // keyword itself the name.
      return JSKeywordSets.IDENTIFIER_NAMES.contains(nextType) || nextType == JSTokenTypes.STRING_LITERAL ||
             nextType == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL || nextType == JSTokenTypes.NUMERIC_LITERAL ||
             next.getPsi() instanceof ES6ComputedName ||
             next.getPsi() instanceof JSReferenceExpression;
    }
    // With nothing after the keyword, the keyword is the name.
    return false;
  }

  /**
   * The computed name ([expr]) of a function, when it has one; when withValidNameOnly is set only
   * a computed name whose value is a known name.
   */
  @Nullable
  public static ASTNode getComputedNameOfFunction(@NotNull ASTNode functionNode, boolean withValidNameOnly) {
    return findComputedNameChild(functionNode, withValidNameOnly);
  }

  @Nullable
  public static ASTNode getComputedNameOfVariable(@NotNull ASTNode variableNode, boolean withValidNameOnly) {
    return findComputedNameChild(variableNode, withValidNameOnly);
  }

  @Nullable
  private static ASTNode findComputedNameChild(@NotNull ASTNode node, boolean withValidNameOnly) {
    // Only direct children are searched, and only the first computed name counts.
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      PsiElement psi = child.getPsi();
      if (psi instanceof ES6ComputedName) {
        // With withValidNameOnly set, the first computed name decides: if its value is unknown,
        // null is returned and no later child is tried.
        if (withValidNameOnly && getValidNameFromComputedName((ES6ComputedName)psi) == null) return null;
        return child;
      }
    }
    return null;
  }

  /**
   * The name a computed name stands for when it is known: a string or number literal, a symbol
   * reference (kept in brackets), a constant reference.
   */
  @Nullable
  public static String getValidNameFromComputedName(@Nullable ES6ComputedName computedName) {
    if (computedName == null) return null;
    JSExpression expression = computedName.getExpression();
    if (expression instanceof JSLiteralExpression) {
      // A literal gives its value as a property name.
      return ((JSLiteralExpression)expression).getValueAsPropertyName();
    }
    if (isSymbolRef(expression)) {
      // A symbol reference keeps its brackets, "[Symbol.iterator]", which keeps it apart from a
      // plain name.
      return "[" + expression.getText() + "]";
    }
    // Any other expression has no value known here.
    return null;
  }

  /**
   * The computed name of a member without the brackets, e.g. "Symbol.iterator" for
   * [Symbol.iterator].
   */
  @Nullable
  public static String getComputedPropertyNameWithoutBrackets(@NotNull JSComputedPropertyNameOwner owner) {
    ES6ComputedName computedName = owner.getComputedPropertyName();
    if (computedName == null) return null;
    JSExpression expression = computedName.getExpression();
    // The expression text as written between the brackets; null when the brackets are empty.
    return expression != null ? expression.getText() : null;
  }

  /**
   * The name of a named element, or its computed name in brackets; withBrackets=false gives the
   * computed name as written between the brackets.
   */
  @Nullable
  public static String getNameOrComputedPropertyName(@NotNull JSNamedElementBase element, boolean withBrackets) {
    String name = element.getName();
    // A declared name wins over a computed one.
    if (name != null) return name;
    if (element instanceof JSComputedPropertyNameOwner) {
      String computed = getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)element);
      // For example, "[Symbol.iterator]" with brackets, or "Symbol.iterator" without them.
      if (computed != null) return withBrackets ? "[" + computed + "]" : computed;
    }
    return null;
  }

  /**
   * A reference to a well-known symbol: Symbol.iterator, Symbol.asyncIterator...
   */
  @Contract("null->false")
  public static boolean isSymbolRef(@Nullable JSExpression expression) {
    if (!(expression instanceof JSReferenceExpression)) return false;
    JSExpression qualifier = ((JSReferenceExpression)expression).getQualifier();
    // Any member of an unqualified "Symbol" counts, and the member name is not checked;
    // "a.Symbol.iterator" and a bare "Symbol" give false.
    return qualifier instanceof JSReferenceExpression && ((JSReferenceExpression)qualifier).getQualifier() == null &&
           "Symbol".equals(((JSReferenceExpression)qualifier).getReferenceName());
  }

  /**
   * The name of a variable declared without an identifier the parser recognized (a keyword used
   * as a name in TypeScript): the first identifier-like token from the given child on.
   */
  @Nullable
  public static ASTNode findFallbackNameIdentifierOfVariable(@Nullable ASTNode firstChild) {
    for (ASTNode child = firstChild; child != null; child = child.getTreeNext()) {
      IElementType type = child.getElementType();
      // An "=" or ":" starts the initializer or the type, so no token from them is taken as the
      // name.
      if (type == JSTokenTypes.EQ || type == JSTokenTypes.COLON) return null;
      if (JSKeywordSets.IDENTIFIER_NAMES.contains(type) || JSTokenTypes.STRING_LITERALS.contains(type)) return child;
    }
    return null;
  }

  /**
   * The name of a function: its own name, the name of the element it initializes, or null.
   */
  @Nullable
  public static String findFunctionName(@NotNull JSFunctionItem function) {
    String name = function.getName();
    // The function's own name wins over the name of what it initializes.
    if (name != null) return name;
    if (function instanceof JSFunctionExpression) {
      JSQualifiedNamedElement assignedTo = getInitializedElement((JSFunctionExpression)function);
      // "var f = function() {}" gives f.
      if (assignedTo != null) return assignedTo.getName();
    }
    return null;
  }

  /**
   * The named element a name identifier names.
   */
  @Nullable
  public static JSNamedElement findElementFromNameIdentifier(@NotNull PsiElement nameIdentifier) {
    PsiElement parent = nameIdentifier.getParent();
    // When the identifier is the name part of a qualified reference ("a.b.C"), the declaration is
    // the parent of that reference.
    if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getReferenceNameElement() == nameIdentifier) {
      parent = parent.getParent();
    }
    if (parent instanceof JSNamedElement) {
      PsiElement identifier = ((JSNamedElement)parent).getNameIdentifier();
      // The name identifier may be the whole reference, so a token inside it matches too;
      // isAncestor with strict false also accepts the identifier itself.
      if (identifier == nameIdentifier || identifier != null && PsiTreeUtil.isAncestor(identifier, nameIdentifier, false)) {
        return (JSNamedElement)parent;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- namespaces and qualified names

  /**
   * The qualified name of an element from its namespace and its name ("a.b" and "c" give "a.b.c").
   */
  @Nullable
  public static String buildQualifiedNameFromNamespaceAndName(@NotNull JSElementBase element) {
    String name = element.getName();
    if (name == null) return null;
    JSQualifiedName namespace = element.getNamespace();
    // A missing or empty namespace gives the bare name.
    return namespace != null && !namespace.getQualifiedName().isEmpty() ? namespace.getQualifiedName() + "." + name : name;
  }

  /**
   * The namespace of an element with a qualified name: the qualified name without its last part.
   */
  @Nullable
  public static JSQualifiedName buildNamespaceFromQualifiedName(@NotNull JSElementBase element) {
    String qualifiedName = element.getQualifiedName();
    if (qualifiedName == null) return null;
    int dot = qualifiedName.lastIndexOf('.');
    // Without a dot (-1), or with only a leading dot (0), there is no namespace: "a.b.C" gives
    // "a.b", while "C" gives null.
    return dot > 0 ? JSQualifiedNameImpl.fromQualifiedName(qualifiedName.substring(0, dot)) : null;
  }

  /**
   * The namespace of a declaration: the namespace it is written with ("a.b" for "a.b.C") after the
   * namespace of its container (class, module, package).
   */
  @Nullable
  public static JSQualifiedName getNamespace(@NotNull PsiElement element) {
    JSQualifiedName prefix = getPrefixFromName(element);
    JSNamespace parentNamespace = getNamespaceFromParent(element);
    JSQualifiedName parentName = parentNamespace != null ? parentNamespace.getQualifiedName() : null;
    // The container's namespace comes first and the written qualifier second: class "b.C" in
    // package "a" gives "a.b".
    return JSQualifiedNameImpl.concat(parentName, prefix);
  }

  /**
   * The qualifier a declaration is written with: "a.b" for a class named "a.b.C".
   */
  @Nullable
  public static JSQualifiedName getPrefixFromName(@NotNull PsiElement element) {
    // Only named elements can have a qualifier written in their name.
    if (!(element instanceof JSNamedElement)) return null;
    ASTNode nameIdentifier = ((JSNamedElement)element).findNameIdentifier();
    PsiElement psi = nameIdentifier != null ? nameIdentifier.getPsi() : null;
    if (psi instanceof JSReferenceExpression) {
      JSExpression qualifier = ((JSReferenceExpression)psi).getQualifier();
      // The qualifier text as written; a name without a qualifier gives null.
      if (qualifier != null) return JSQualifiedNameImpl.fromQualifiedName(qualifier.getText());
    }
    return null;
  }

  /**
   * The namespace of the container of a declaration: its class (static or instance side), module
   * or package; null for a top-level declaration.
   */
  @Nullable
  public static JSNamespace getNamespaceFromParent(@NotNull PsiElement element) {
    PsiElement parent = JSResolveUtil.findParent(element);
    if (parent instanceof JSPackageStatement) {
      String qualifiedName = ((JSPackageStatement)parent).getQualifiedName();
      // The default (empty) package adds no namespace.
      return StringUtil.isEmpty(qualifiedName)
             ? null
             : JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(qualifiedName), JSContext.STATIC, parent, true);
    }
    // a shorthand destructuring property names the very variable it holds: it is no container
    if (parent instanceof JSQualifiedNamedElement && !(parent instanceof JSFile) && !(parent instanceof JSDestructuringProperty)) {
      String qualifiedName = ((JSQualifiedNamedElement)parent).getQualifiedName();
      // A container without a qualified name gives no namespace.
      if (qualifiedName == null) return null;
      // In a class, static members belong to the static side and all others to the instance side,
      // including elements with no attribute list; other containers are always static.
      JSContext context = parent instanceof JSClass
                          ? (hasModifier(element instanceof JSAttributeListOwner ? (JSAttributeListOwner)element : null,
                                         JSAttributeList.ModifierType.STATIC) ? JSContext.STATIC : JSContext.INSTANCE)
                          : JSContext.STATIC;
      return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(qualifiedName), context, parent, true);
    }
    return null;
  }

  /**
   * The qualified name a reference is bound to when it is moved to the element: the qualified name
   * of a named element, the package of a directory.
   */
  @Nullable
  public static String getQNameForMove(@NotNull PsiElement reference, @NotNull PsiElement element) {
    if (element instanceof JSQualifiedNamedElement) {
      // A named element is bound to its own qualified name.
      return ((JSQualifiedNamedElement)element).getQualifiedName();
    }
    if (element instanceof PsiDirectory || element instanceof JSFile) {
      // A file stands for the directory it is in; a file outside any directory gives null.
      PsiDirectory directory = element instanceof PsiDirectory ? (PsiDirectory)element : ((JSFile)element).getContainingDirectory();
      if (directory == null) return null;
      List<String> names = new ArrayList<>();
      // The walk stops at the project's base directory and leaves it out, so base/a/b gives "a.b".
      for (PsiDirectory current = directory; current != null; current = current.getParentDirectory()) {
        if (current.getVirtualFile().equals(reference.getProject().getBaseDir())) break;
        names.add(0, current.getName());
      }
      // The base directory itself gives an empty name.
      return StringUtil.join(names, ".");
    }
    return null;
  }

  /**
   * Whether two package names differ; an empty and a missing package are the same.
   */
  public static boolean differentPackageName(@Nullable String packageName, @Nullable String otherPackageName) {
    // notNullize makes null and "" compare equal.
    return !StringUtil.notNullize(packageName).equals(StringUtil.notNullize(otherPackageName));
  }

  /**
   * The value of the namespace an ActionScript attribute list names: the URI of the namespace
   * declaration it references, otherwise the namespace as written.
   */
  @Nullable
  public static String calcNamespaceReference(@NotNull JSElement attributeList) {
    if (!(attributeList instanceof JSAttributeList)) return null;
    JSReferenceExpression namespaceElement = ((JSAttributeList)attributeList).getNamespaceElement();
    // Without a namespace reference, the attribute list's namespace as written is used.
    if (namespaceElement == null) return ((JSAttributeList)attributeList).getNamespace();
    PsiElement resolved = namespaceElement.resolve();
    if (resolved instanceof JSNamespaceDeclaration) {
      String value = ((JSNamespaceDeclaration)resolved).getInitialValueString();
      // A namespace declared with a value gives that value without quotes; otherwise its qualified
      // name is used.
      if (value != null) return StringUtil.unquoteString(value);
      return ((JSNamespaceDeclaration)resolved).getQualifiedName();
    }
    // An unresolved namespace gives its reference text.
    return namespaceElement.getText();
  }

  /**
   * The package statement of an ActionScript file.
   */
  @Nullable
  public static JSPackageStatement findPackageStatement(@NotNull JSFile file) {
    // Returns the first package statement of the file.
    for (JSSourceElement statement : file.getStatements()) {
      if (statement instanceof JSPackageStatement) return (JSPackageStatement)statement;
    }
    return null;
  }

  /**
   * The class declared at the top level of a file (or in its package statement).
   */
  @Nullable
  public static JSClass findClass(@NotNull JSFile file) {
    // Returns the first class found. A class inside a package statement is searched only one level
    // down, and a top-level class before the package wins.
    for (JSSourceElement statement : file.getStatements()) {
      if (statement instanceof JSClass) return (JSClass)statement;
      if (statement instanceof JSPackageStatement) {
        for (JSSourceElement inner : ((JSPackageStatement)statement).getStatements()) {
          if (inner instanceof JSClass) return (JSClass)inner;
        }
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- modifiers and access

  public static boolean hasModifier(@Nullable JSAttributeListOwner owner, @NotNull JSAttributeList.ModifierType modifier) {
    // A null owner or attribute list has no modifiers.
    return owner != null && hasModifier(owner.getAttributeList(), modifier);
  }

  public static boolean hasModifier(@Nullable JSAttributeList attributeList, @NotNull JSAttributeList.ModifierType modifier) {
    return attributeList != null && attributeList.hasModifier(modifier);
  }

  /**
   * The access of a declaration: the access its attribute list gives, or the access implied by
   * where it is.
   */
  @NotNull
  public static JSAttributeList.AccessType getAccessType(@NotNull JSQualifiedNamedElement element) {
    JSAttributeList attributeList = element instanceof JSAttributeListOwner ? ((JSAttributeListOwner)element).getAttributeList() : null;
    // An attribute list decides when there is one; otherwise the position decides.
    if (attributeList != null) return attributeList.getAccessType();
    return JSUtils.getImplicitAccessType(element);
  }

  @Nullable
  public static JSAttributeList.AccessType getExplicitAccessType(@NotNull JSAttributeListOwner owner) {
    JSAttributeList attributeList = owner.getAttributeList();
    return attributeList != null ? attributeList.getExplicitAccessType() : null;
  }

  // ---------------------------------------------------------------- declared types

  /**
   * The type annotation of a declaration: the element after its own colon (for a function, the
   * colon after the parameter list). It is a type declaration, or in ActionScript a reference to
   * the type; callers that only meet one of them (destructuring in TypeScript) take that type.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> T getTypeElementFromDeclaration(@NotNull JSElement element) {
    // Only direct children are scanned, so colons inside a parameter list are not seen and a
    // function's first direct colon is the one before its return type.
    ASTNode node = element.getNode();
    boolean afterColon = false;
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      IElementType type = child.getElementType();
      // An "=", an arrow or a body ends the declaration part, so a colon inside an initializer or
      // body is never used.
      if (type == JSTokenTypes.EQ || type == JSTokenTypes.EQGT || child.getPsi() instanceof JSBlockStatement) break;
      if (type == JSTokenTypes.COLON) {
        afterColon = true;
        continue;
      }
      if (!afterColon) continue;
      PsiElement psi = child.getPsi();
      // Space and comments between the colon and the type are skipped.
      if (psi instanceof PsiWhiteSpace || psi instanceof PsiComment) continue;
      // "*" and "void" are accepted as types, as are identifiers and references.
      if (psi instanceof JSTypeDeclaration || psi instanceof JSReferenceExpression || JSKeywordSets.IDENTIFIER_NAMES.contains(type) ||
          type == JSTokenTypes.MULT || type == JSTokenTypes.VOID_KEYWORD) {
        // The cast is unchecked, so a caller asking for the wrong class fails with a
        // ClassCastException at its own use of the result.
        return (T)psi;
      }
      // Anything else after the colon means no type element.
      return null;
    }
    return null;
  }

  /**
   * The type element child of a stubbed type (from the stub when there is one).
   */
  @Nullable
  public static JSTypeDeclaration getStubOrPsiTypeElement(@NotNull StubBasedPsiElement<?> element) {
    // Returns the first direct child that is a type declaration.
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSTypeDeclaration) return (JSTypeDeclaration)child;
    }
    return null;
  }

  /**
   * The type an element declares: the type of its type annotation.
   */
  @Nullable
  public static JSType getTypeFromDeclaration(@NotNull JSElement element) {
    // An owner of a type declaration supplies its type element itself; any other element is
    // scanned for one.
    PsiElement typeElement = element instanceof JSTypeDeclarationOwner ? ((JSTypeDeclarationOwner)element).getTypeElement()
                                                                       : JSPsiImplUtils.<PsiElement>getTypeElementFromDeclaration(element);
    return getTypeFromElement(typeElement, element);
  }

  /**
   * The type a type element stands for: its own type, or the type named by an ActionScript type
   * reference.
   */
  @Nullable
  public static JSType getTypeFromElement(@Nullable PsiElement typeElement, @NotNull PsiElement context) {
    if (typeElement == null) return null;
    if (typeElement instanceof JSTypeDeclaration) return ((JSTypeDeclaration)typeElement).getJSType();
    String text = typeElement.getText();
    // A blank type text gives no type; the trimmed text is used as a type name in the instance
    // context.
    if (StringUtil.isEmptyOrSpaces(text)) return null;
    return JSNamedTypeFactory.createType(text.trim(), JSTypeSourceFactory.createTypeSource(context, true), JSContext.INSTANCE);
  }

  /**
   * The initializer of a declaration node: the expression after its "=".
   */
  @Nullable
  public static JSExpression getInitializer(@NotNull ASTNode node) {
    boolean afterEq = false;
    // Returns the first expression after the first "="; expressions before it, such as a name, are
    // never taken.
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == JSTokenTypes.EQ) {
        afterEq = true;
      }
      else if (afterEq && child.getPsi() instanceof JSExpression) {
        return (JSExpression)child.getPsi();
      }
    }
    return null;
  }

  /**
   * The expression assigned to an element: the initializer of a variable or a property value, or
   * the right side of the assignment of a definition.
   */
  @Nullable
  public static JSExpression getAssignedExpression(@Nullable PsiElement element) {
    // A property is checked before an initializer owner, so for a property its value is used.
    if (element instanceof JSProperty) return ((JSProperty)element).getValue();
    if (element instanceof JSDefinitionExpression) {
      PsiElement parent = element.getParent();
      // A definition outside an assignment has no assigned expression.
      return parent instanceof JSAssignmentExpression ? ((JSAssignmentExpression)parent).getROperand() : null;
    }
    if (element instanceof JSInitializerOwner) return ((JSInitializerOwner)element).getInitializer();
    return null;
  }

  /**
   * The last value of a chain of assignments initializing a variable ("var a = b = c" gives c).
   */
  @Nullable
  public static JSExpression getRightmostInitializer(@NotNull JSInitializerOwner element) {
    JSExpression initializer = element.getInitializer();
    // Walks down the right sides: "var a = b = c" gives c.
    while (initializer instanceof JSAssignmentExpression) {
      initializer = ((JSAssignmentExpression)initializer).getROperand();
    }
    return initializer;
  }

  /**
   * The last value assigned by the chain of assignments a definition is in ("a = b = c" gives c).
   */
  @Nullable
  public static JSExpression getRightmostOperand(@NotNull PsiElement definition) {
    PsiElement parent = definition.getParent();
    // The definition must be the left side: for "a = b = c", a gives c.
    if (!(parent instanceof JSAssignmentExpression) || ((JSAssignmentExpression)parent).getLOperand() != definition) return null;
    JSExpression operand = ((JSAssignmentExpression)parent).getROperand();
    while (operand instanceof JSAssignmentExpression) {
      operand = ((JSAssignmentExpression)operand).getROperand();
    }
    return operand;
  }

  /**
   * The element an expression initializes: the variable, property or assigned definition whose
   * value it is (through parentheses and chained assignments).
   */
  @Nullable
  public static JSQualifiedNamedElement getInitializedElement(@NotNull JSExpression expression) {
    PsiElement current = expression;
    PsiElement parent = current.getParent();
    // Parentheses are looked through: "var f = (function() {})" gives f.
    while (parent instanceof JSParenthesizedExpression) {
      current = parent;
      parent = parent.getParent();
    }
    if (parent instanceof JSVariable && ((JSVariable)parent).getInitializer() == current) return (JSVariable)parent;
    if (parent instanceof JSProperty && ((JSProperty)parent).getValue() == current) return (JSProperty)parent;
    // In a chain, the nearest definition is returned: "a.x = b = function() {}" gives b for the
    // function. A left side that is not a definition sends the search one assignment further up.
    while (parent instanceof JSAssignmentExpression && ((JSAssignmentExpression)parent).getROperand() == current) {
      JSExpression left = ((JSAssignmentExpression)parent).getLOperand();
      if (left instanceof JSDefinitionExpression) return (JSDefinitionExpression)left;
      current = parent;
      parent = parent.getParent();
    }
    return null;
  }

  // ---------------------------------------------------------------- functions

  /**
   * The function item an element stands for when called: the function itself, the function a
   * variable, property or definition is initialized with, a function-typed declaration.
   */
  @Nullable
  public static JSFunctionItem calculatePossibleFunction(@NotNull PsiElement element, @Nullable PsiElement methodExpression,
                                                         boolean includeRawSignatures) {
    // A function item is returned as it is; otherwise the first possible function is used, and
    // null is returned when there are none.
    if (element instanceof JSFunctionItem) return (JSFunctionItem)element;
    Collection<JSFunctionWithSubstitutor> functions =
      JSStubBasedPsiTreeUtil.calculatePossibleFunctions(element, methodExpression, includeRawSignatures);
    JSFunctionWithSubstitutor first = ContainerUtil.getFirstItem(functions);
    return first != null ? first.getFunction() : null;
  }

  @Nullable
  public static JSFunctionItem getPossibleFunctionItem(@Nullable PsiElement element) {
    // A null element gives null.
    return element != null ? calculatePossibleFunction(element, null, false) : null;
  }

  @Nullable
  public static JSFunction getPossibleFunction(@Nullable PsiElement element) {
    JSFunctionItem item = getPossibleFunctionItem(element);
    // Only JSFunction is returned; other function items give null.
    return item instanceof JSFunction ? (JSFunction)item : null;
  }

  /**
   * Whether the function signature is written in the code (typed parameters or return type, or a
   * doc comment) rather than guessed from uses.
   */
  public static boolean signatureIsExplicitlyDeclared(@NotNull JSFunctionItem function) {
    // A function item that is not a JSFunction counts as declared.
    if (!(function instanceof JSFunction)) return true;
    JSFunction jsFunction = (JSFunction)function;
    if (jsFunction.hasExplicitlyDeclaredReturnType()) return true;
    for (com.intellij.lang.javascript.psi.JSParameter parameter : jsFunction.getParameterVariables()) {
      if (jsFunction.isTypeExplicitlyDeclared(parameter)) return true;
    }
    return false;
  }

  public static boolean isArrowFunction(@NotNull JSFunction function) {
    // An arrow token among the direct children marks an arrow function.
    return function.getNode().findChildByType(JSTokenTypes.EQGT) != null;
  }

  /**
   * An arrow function whose body is an expression, not a block.
   */
  public static boolean isShorthandArrowFunction(@NotNull JSFunction function) {
    ASTNode arrow = function.getNode().findChildByType(JSTokenTypes.EQGT);
    if (arrow == null) return false;
    for (ASTNode child = arrow.getTreeNext(); child != null; child = child.getTreeNext()) {
      PsiElement psi = child.getPsi();
      if (psi instanceof PsiWhiteSpace || psi instanceof PsiComment) continue;
      // The first element after "=>" that is not space or a comment decides: a block gives false,
      // and anything else gives true.
      return !(psi instanceof JSBlockStatement);
    }
    // An arrow with nothing after it is not counted as shorthand.
    return false;
  }

  @Nullable
  public static ASTNode getFunctionArrowNode(@Nullable PsiElement function) {
    return function != null ? function.getNode().findChildByType(JSTokenTypes.EQGT) : null;
  }

  /**
   * The body of a function: its block, or the expression of a shorthand arrow function.
   */
  @Nullable
  public static JSElement getFunctionBody(@Nullable PsiElement element) {
    if (!(element instanceof JSFunction)) return null;
    JSFunction function = (JSFunction)element;
    JSBlockStatement block = function.getBlock();
    // A block body wins over an arrow expression.
    if (block != null) return block;
    return tryGetArrowFunctionReturnExpression(function);
  }

  /**
   * The expression of an arrow function with an expression body.
   */
  @Nullable
  public static JSExpression tryGetArrowFunctionReturnExpression(@Nullable PsiElement element) {
    if (!(element instanceof JSFunction)) return null;
    ASTNode arrow = ((JSFunction)element).getNode().findChildByType(JSTokenTypes.EQGT);
    if (arrow == null) return null;
    for (ASTNode child = arrow.getTreeNext(); child != null; child = child.getTreeNext()) {
      PsiElement psi = child.getPsi();
      if (psi instanceof PsiWhiteSpace || psi instanceof PsiComment) continue;
      // A block after the arrow, or any other non-expression, gives null.
      return psi instanceof JSExpression ? (JSExpression)psi : null;
    }
    return null;
  }

  /**
   * The expression a function returns when its body is that one return (or an expression body).
   */
  @Nullable
  public static JSExpression getReturnedExpressionIfSingle(@NotNull JSFunction function) {
    JSExpression arrowExpression = tryGetArrowFunctionReturnExpression(function);
    if (arrowExpression != null) return arrowExpression;
    JSBlockStatement block = function.getBlock();
    if (block == null) return null;
    JSStatement[] statements = block.getStatements();
    // The body must be exactly one return statement; a bare "return;" gives null.
    if (statements.length == 1 && statements[0] instanceof JSReturnStatement) {
      return ((JSReturnStatement)statements[0]).getExpression();
    }
    return null;
  }

  /**
   * An object literal as the body of an arrow function needs parentheses, or it reads as a block.
   */
  public static boolean parensAroundArrowFunctionBodyRequired(@Nullable JSExpression body) {
    JSExpression expression = body;
    // The body goes down through leftmost operands, since an object literal at the very start, as
    // in "{a: 1}.a", reads as a block. The walk stops at parentheses, since they already guard the
    // literal.
    while (expression != null) {
      if (expression instanceof JSObjectLiteralExpression) return true;
      PsiElement first = expression.getFirstChild();
      if (first instanceof JSExpression && first != expression && !(expression instanceof JSParenthesizedExpression)) {
        expression = (JSExpression)first;
      }
      else {
        break;
      }
    }
    return false;
  }

  /**
   * Whether the one parameter of an arrow function needs the parentheses around it: unless it is a
   * plain name without type, default value or rest mark (and TypeScript type parameters).
   */
  public static boolean parensAroundArrowFunctionParametersRequired(@NotNull JSParameterList parameterList, @NotNull JSFunction function) {
    com.intellij.lang.javascript.psi.JSParameterListElement[] parameters = parameterList.getParameters();
    // No parameters, or more than one, always need parentheses.
    if (parameters.length != 1) return true;
    com.intellij.lang.javascript.psi.JSParameterListElement parameter = parameters[0];
    // Any list element other than a plain parameter needs parentheses.
    if (!(parameter instanceof com.intellij.lang.javascript.psi.JSParameter)) return true;
    com.intellij.lang.javascript.psi.JSParameter jsParameter = (com.intellij.lang.javascript.psi.JSParameter)parameter;
    if (jsParameter.isRest() || jsParameter.isOptional() || jsParameter.getInitializer() != null || jsParameter.getTypeElement() != null) {
      return true;
    }
    // A return type, as in "(a): T => a", needs parentheses.
    if (function.getReturnTypeElement() != null) return true;
    PsiElement previous = PsiTreeUtil.skipWhitespacesAndCommentsBackward(parameterList);
    // A ">" right before the list means type parameters, as in "<T>(a) => a", which need
    // parentheses.
    return previous != null && previous.getNode().getElementType() == JSTokenTypes.GT;
  }

  /**
   * Whether the function is a getter or a setter.
   */
  public static boolean isGetterOrSetter(@NotNull JSFunction function) {
    return function.isGetProperty() || function.isSetProperty();
  }

  /**
   * A function expression called right where it is written: (function() {...})() or with the call
   * inside the parentheses.
   */
  public static boolean isIIFE(@NotNull JSFunction function) {
    if (!(function instanceof JSFunctionExpression)) return false;
    PsiElement current = function;
    PsiElement parent = current.getParent();
    while (parent instanceof JSParenthesizedExpression) {
      current = parent;
      parent = parent.getParent();
    }
    // "(function() {}).call(this)" and ".apply" count as immediate calls too.
    if (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == current) {
      String name = ((JSReferenceExpression)parent).getReferenceName();
      if ("call".equals(name) || "apply".equals(name)) {
        current = parent;
        parent = parent.getParent();
      }
    }
    // The function must be the callee; being passed as an argument does not count.
    return parent instanceof JSCallExpression && ((JSCallExpression)parent).getMethodExpression() == current;
  }

  /**
   * The function a node is in, looking through the arrow functions around it (they have no own
   * this).
   */
  @Nullable
  public static JSFunction getParentFunctionThroughLambdas(@Nullable PsiElement element) {
    JSFunction function = PsiTreeUtil.getParentOfType(element, JSFunction.class);
    // May end with null when only arrow functions enclose the element.
    while (function != null && isArrowFunction(function)) {
      function = PsiTreeUtil.getParentOfType(function, JSFunction.class);
    }
    return function;
  }

  /**
   * The first statement of a function body that is not a comment or white space; null outside a function.
   */
  @Nullable
  public static JSStatement findFirstFunctionStatement(@Nullable JSFunction function) {
    JSBlockStatement block = function == null ? null : function.getBlock();
    if (block == null) return null;
    JSStatement[] statements = block.getStatements();
    // Comments are not statements, so the first real statement is found; an empty body gives null.
    return statements.length > 0 ? statements[0] : null;
  }

  /**
   * The "constructs" function of an element: a function expression assigned as the constructor
   * ("constructs" property) of an object literal the element is initialized with.
   */
  @Nullable
  public static JSFunctionExpression findConstructsFunction(@NotNull PsiElement element) {
    // Only initializer owners and properties are looked at; any other element gives null.
    JSExpression initializer = element instanceof JSInitializerOwner ? ((JSInitializerOwner)element).getInitializer() :
                               element instanceof JSProperty ? ((JSProperty)element).getValue() : null;
    if (!(initializer instanceof JSObjectLiteralExpression)) return null;
    JSProperty constructs = ((JSObjectLiteralExpression)initializer).findProperty("constructs");
    JSExpression value = constructs != null ? constructs.getValue() : null;
    // The "constructs" value counts only when it is a function expression.
    return value instanceof JSFunctionExpression ? (JSFunctionExpression)value : null;
  }

  // ---------------------------------------------------------------- statements and comments

  /**
   * The expression statement "use strict".
   */
  public static boolean isUseStrictStatement(@Nullable PsiElement element) {
    if (!(element instanceof JSExpressionStatement)) return false;
    JSExpression expression = ((JSExpressionStatement)element).getExpression();
    // Either quote style matches, but only the exact text: "'use strict'" matches, while "'use
    // strict'" does not.
    return expression instanceof JSLiteralExpression && ((JSLiteralExpression)expression).isQuotedLiteral() &&
           USE_STRICT.equals(StringUtil.unquoteString(expression.getText()));
  }

  /**
   * A directive at the start of a file or a function: a statement that is only a string literal
   * ("use strict", "use client"...).
   */
  public static boolean isCompilerDirectiveStatement(@Nullable PsiElement element) {
    if (!(element instanceof JSExpressionStatement)) return false;
    JSExpression expression = ((JSExpressionStatement)element).getExpression();
    // Any quoted string statement counts; its position is not checked here.
    return expression instanceof JSLiteralExpression && ((JSLiteralExpression)expression).isQuotedLiteral();
  }

  /**
   * The parameter of a catch block.
   */
  public static boolean isCatchParameter(@Nullable PsiElement element) {
    return element instanceof com.intellij.lang.javascript.psi.JSParameter && element.getParent() instanceof JSCatchBlock;
  }

  /**
   * Embedded content that is a single expression (e.g. an expression in a template of a
   * framework).
   */
  public static boolean isEmbeddedExpressionContent(@Nullable PsiElement element) {
    return element instanceof JSEmbeddedContent && element.getNode().getElementType() == JSStubElementTypes.EMBEDDED_EXPRESSION;
  }

  /**
   * Embedded content that is a type (a type written in a template or an attribute).
   */
  public static boolean isEmbeddedTypeContext(@Nullable PsiElement element) {
    if (!(element instanceof JSEmbeddedContent)) return false;
    // skipWhitespacesAndCommentsForward starts after the child given, so the first child itself is
    // not checked there.
    PsiElement first = PsiTreeUtil.skipWhitespacesAndCommentsForward(element.getFirstChild());
    // A type declaration that is the first child, with nothing after it, is taken directly.
    if (first == null && element.getFirstChild() instanceof JSTypeDeclaration) first = element.getFirstChild();
    return first instanceof JSTypeDeclaration;
  }

  /**
   * The comment right before the element, with no empty line between them.
   */
  @Nullable
  public static PsiComment findLeadingComment(@Nullable PsiElement element) {
    if (element == null) return null;
    PsiElement prev = element.getPrevSibling();
    if (prev instanceof PsiWhiteSpace) {
      // More than one line break in the space means an empty line, so the comment does not belong
      // to the element.
      if (StringUtil.countNewLines(prev.getText()) > 1) return null;
      // At most one white space is skipped; a comment right next to the element also counts.
      prev = prev.getPrevSibling();
    }
    return prev instanceof PsiComment ? (PsiComment)prev : null;
  }

  /**
   * The first of the comments written right before the element, or the element.
   */
  @Nullable
  public static PsiElement findLeadingCommentOrSelf(@Nullable PsiElement element) {
    PsiElement result = element;
    PsiComment comment = findLeadingComment(result);
    // Walks up through stacked comments with no empty line between them and returns the earliest
    // one.
    while (comment != null) {
      result = comment;
      comment = findLeadingComment(result);
    }
    return result;
  }

  /**
   * A comment on the same line right after the element.
   */
  @Nullable
  public static PsiComment findTrailingEndOfLineComment(@Nullable PsiElement element) {
    if (element == null) return null;
    PsiElement next = element.getNextSibling();
    if (next instanceof PsiWhiteSpace) {
      // A line break means any comment is on a later line.
      if (next.getText().contains("\n")) return null;
      next = next.getNextSibling();
    }
    // One semicolon may stand between the element and the comment, as in "a = 1; // note".
    if (next instanceof LeafPsiElement && ((LeafPsiElement)next).getElementType() == JSTokenTypes.SEMICOLON) {
      next = next.getNextSibling();
      if (next instanceof PsiWhiteSpace) {
        if (next.getText().contains("\n")) return null;
        next = next.getNextSibling();
      }
    }
    return next instanceof PsiComment ? (PsiComment)next : null;
  }

  /**
   * The first matching comment at the top of a file: before its first statement, or that statement's own leading comment.
   */
  @Nullable
  public static PsiComment findTopLevelComment(@NotNull PsiFile file, @NotNull Predicate<? super PsiComment> condition) {
    for (PsiElement child = file.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PsiComment && condition.test((PsiComment)child)) return (PsiComment)child;
      // Comments before the first code are tested; the first other child ends the search.
      if (child instanceof PsiComment || child instanceof PsiWhiteSpace) continue;
      // the comments before the code end with the first statement's own leading comment
      PsiElement first = child.getFirstChild();
      // A comment that the parser put inside the first statement, as its leading comment, is the
      // last candidate.
      return first instanceof PsiComment && condition.test((PsiComment)first) ? (PsiComment)first : null;
    }
    return null;
  }

  /**
   * The siblings from first to last, both included.
   */
  @NotNull
  public static List<PsiElement> getSiblingsForward(@NotNull PsiElement first, @NotNull PsiElement last) {
    List<PsiElement> result = new ArrayList<>();
    // The last element must be a later sibling of first; otherwise the list runs to the end of the
    // siblings.
    for (PsiElement element = first; element != null; element = element.getNextSibling()) {
      result.add(element);
      if (element == last) break;
    }
    return result;
  }

  /**
   * The parent of an element outside the parentheses around it.
   */
  @Nullable
  public static PsiElement getNonParenthesizeParent(@Nullable PsiElement element) {
    PsiElement parent = element != null ? element.getParent() : null;
    // Nested parentheses are all skipped.
    while (parent instanceof JSParenthesizedExpression) {
      parent = parent.getParent();
    }
    return parent;
  }

  /**
   * The top-level element to navigate to for a declaration: its statement when it is the only
   * variable of a statement at the top level of its scope.
   */
  @NotNull
  public static PsiElement findTopLevelNavigatableElement(@NotNull JSVariable variable) {
    PsiElement parent = variable.getParent();
    // A single variable of a statement at file, package or scope level navigates to the whole
    // statement; in "var a, b", each variable stays itself.
    if (parent instanceof JSVarStatement && ((JSVarStatement)parent).getVariables().length == 1 &&
        (parent.getParent() instanceof JSFile || parent.getParent() instanceof JSPackageStatement ||
         parent.getParent() instanceof JSExecutionScope)) {
      return parent;
    }
    return variable;
  }

  /**
   * Deletes a statement; a statement that is the body of an if, loop or label is replaced by an
   * empty block instead so the code stays valid.
   */
  public static void deleteFromTree(@NotNull PsiElement statement) {
    PsiElement parent = statement.getParent();
    // Deleting the body of an if, loop or label would leave "if (x)" with nothing after it, so an
    // empty block is put in its place; children of a block or package are removed normally.
    if (parent instanceof JSStatement && !(parent instanceof JSBlockStatement) && statement instanceof JSStatement &&
        !(parent instanceof JSPackageStatement)) {
      statement.replace(JSChangeUtil.createStatementFromTextWithContext("{}", statement).getPsi());
      return;
    }
    ASTNode node = statement.getNode();
    ASTNode parentNode = node.getTreeParent();
    // An element with no parent is left as it is.
    if (parentNode != null) parentNode.removeChild(node);
  }

  // ---------------------------------------------------------------- other

  /**
   * The value node of an ActionScript annotation attribute (name = value).
   */
  @Nullable
  public static ASTNode findAnnotationAttributeValueNode(@NotNull ASTNode attributeNode) {
    ASTNode eq = attributeNode.findChildByType(JSTokenTypes.EQ);
    if (eq == null) return null;
    for (ASTNode child = eq.getTreeNext(); child != null; child = child.getTreeNext()) {
      // Returns the first node after "=" that is not white space, which may be a comment.
      if (!(child.getPsi() instanceof PsiWhiteSpace)) return child;
    }
    return null;
  }

  /**
   * The string literal child of an element and its value (the module of an import, from clause).
   */
  @Nullable
  public static Pair<String, PsiElement> getChildStringLiteralWithText(@NotNull PsiElement element) {
    for (ASTNode child = element.getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (JSTokenTypes.STRING_LITERALS.contains(child.getElementType())) {
        // Returns the first direct string literal child, its value without quotes, and its PSI
        // element.
        return Pair.create(StringUtil.unquoteString(child.getText()), child.getPsi());
      }
    }
    return null;
  }

  /**
   * The reference of the given class: the reference itself or the element of a reference
   * wrapper.
   */
  @Nullable
  public static <T> T findReferenceOfClass(@Nullable PsiReference reference, @NotNull Class<T> referenceClass) {
    // The reference itself is tried first, then the element it belongs to.
    if (referenceClass.isInstance(reference)) return referenceClass.cast(reference);
    PsiElement element = reference != null ? reference.getElement() : null;
    return referenceClass.isInstance(element) ? referenceClass.cast(element) : null;
  }

  /**
   * Whether the collection holds an element equivalent to the element.
   */
  public static boolean containsEquivalent(@NotNull PsiElement[] elements, @NotNull PsiElement element) {
    return containsEquivalent(java.util.Arrays.asList(elements), element);
  }

  public static boolean containsEquivalent(@NotNull Collection<? extends PsiElement> elements, @NotNull PsiElement element) {
    for (PsiElement candidate : elements) {
      // Identity is checked before the slower equivalence check.
      if (candidate == element || candidate.isEquivalentTo(element)) return true;
    }
    return false;
  }

  /**
   * Whether the element a type comes from is the class (or its declaration).
   */
  public static boolean isTheSameClass(@Nullable PsiElement typeSource, @NotNull JSQualifiedNamedElement jsClass) {
    if (typeSource == null) return false;
    if (typeSource == jsClass || typeSource.isEquivalentTo(jsClass)) return true;
    if (typeSource instanceof JSClass && jsClass instanceof JSClass) {
      String qualifiedName = ((JSClass)typeSource).getQualifiedName();
      // Two classes with the same non-null qualified name count as the same; a class without one
      // matches only itself.
      return qualifiedName != null && qualifiedName.equals(jsClass.getQualifiedName());
    }
    return false;
  }

  /**
   * The string ECMAScript gives for a number: integers without a fraction, Infinity, NaN, -0 as 0,
   * exponents for very large and small values.
   */
  @NotNull
  public static String convertECMAScriptNumberToString(double value) {
    if (Double.isNaN(value)) return "NaN";
    if (Double.isInfinite(value)) return value > 0 ? "Infinity" : "-Infinity";
    // -0.0 == 0 is true, so -0 also gives "0".
    if (value == 0) return "0";
    // An integer value below 1e21 is written in plain digits: 1e20 gives "100000000000000000000".
    // new BigDecimal(double) is exact, and the value is whole here.
    if (value == Math.rint(value) && Math.abs(value) < 1e21) {
      return new java.math.BigDecimal(value).toPlainString();
    }
    double abs = Math.abs(value);
    // Fractions from 1e-6 up to 1e21 are written without an exponent; valueOf goes through the
    // shortest decimal form, so 0.1 gives "0.1" and 1.5e-5 gives "0.000015".
    if (abs >= 1e-6 && abs < 1e21) {
      return java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
    // The rest use an exponent, changed from the Java form: "1.0E-7" gives "1e-7", "1.5E22" gives
    // "1.5e+22", and 1e21 gives "1e+21".
    String text = Double.toString(value);
    int exponentIndex = text.indexOf('E');
    if (exponentIndex < 0) return text;
    String mantissa = text.substring(0, exponentIndex);
    if (mantissa.endsWith(".0")) mantissa = mantissa.substring(0, mantissa.length() - 2);
    String exponent = text.substring(exponentIndex + 1);
    return mantissa + "e" + (exponent.startsWith("-") ? exponent : "+" + exponent);
  }
}
