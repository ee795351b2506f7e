package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.e4x.JSE4XNamespaceReference;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference by name, possibly qualified: "a", "a.b", "ns::name". The element is its own
 * reference; resolving is done by the resolver of the dialect and cached.
 */
public class JSReferenceExpressionImpl extends JSExpressionImpl implements JSReferenceExpression {
  /**
   * Tokens that can end a reference as its name, besides the identifiers and keywords usable as
   * names.
   */
  private static final TokenSet NAME_TOKENS = TokenSet.orSet(JSKeywordSets.IDENTIFIER_NAMES,
                                                             TokenSet.create(JSTokenTypes.MULT, JSTokenTypes.AT));

  public JSReferenceExpressionImpl(final IElementType elementType) {
    super(elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSReferenceExpression(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  @Nullable
  public JSExpression getQualifier() {
    final ASTNode qualifier = getQualifierNode(getNode());
    return qualifier != null ? (JSExpression)qualifier.getPsi() : null;
  }

  /**
   * The qualifier the resolver works from; the same as the written qualifier.
   */
  @Nullable
  public JSExpression getResolveQualifier() {
    return getQualifier();
  }

  /**
   * The expression before the dot, or null for a plain name.
   */
  @Nullable
  public static ASTNode getQualifierNode(@NotNull final ASTNode referenceNode) {
    final ASTNode first = referenceNode.getFirstChildNode();
    // Only an expression as first child is a qualifier. For "a.b" it is the node of "a"; for a
    // plain "b" the first child is the name token itself, and null comes back.
    return first != null && JSExtendedLanguagesTokenSetProvider.EXPRESSIONS.contains(first.getElementType()) ? first : null;
  }

  /**
   * The token that names what is referenced: the last name token of the reference.
   */
  @Nullable
  public static ASTNode getNameElement(@NotNull final ASTNode referenceNode) {
    // Walks back from the end, stepping over comments and whitespace only. Any other token met
    // first, such as the dot of an unfinished "a.", means there is no name.
    for (ASTNode child = referenceNode.getLastChildNode(); child != null; child = child.getTreePrev()) {
      final IElementType type = child.getElementType();
      if (NAME_TOKENS.contains(type)) return child;
      if (!JSTokenTypes.COMMENTS_AND_WHITESPACES.contains(type)) return null;
    }
    return null;
  }

  @Nullable
  public static String getReferenceName(@NotNull final ASTNode referenceNode) {
    final ASTNode nameElement = getNameElement(referenceNode);
    return nameElement != null ? nameElement.getText() : null;
  }

  @Override
  @Nullable
  public String getReferenceName() {
    return getReferenceName(getNode());
  }

  @Override
  @Nullable
  public String getReferencedName() {
    return getReferenceName();
  }

  @Override
  @Nullable
  public PsiElement getReferenceNameElement() {
    final ASTNode nameElement = getNameElement(getNode());
    return nameElement != null ? nameElement.getPsi() : null;
  }

  @Override
  @NotNull
  public Kind getReferenceKind() {
    final PsiElement parent = getParent();
    // Import and export parts count as such even when qualified, so this check comes before the
    // qualifier one.
    if (parent instanceof ES6ImportExportDeclarationPart || parent instanceof TypeScriptImportStatement) return Kind.ImportExport;
    return getQualifier() != null ? Kind.PropertyAccess : Kind.Other;
  }

  /**
   * References inside doc comments and in the namespace part of a qualified name are checked by
   * their owners.
   */
  @Override
  public boolean shouldCheckReferences() {
    return !(getParent() instanceof JSE4XNamespaceReference);
  }

  /**
   * The namespace part of a reference like "ns::name", when there is one.
   */
  @Nullable
  public static JSReferenceExpression getNamespaceReference(@NotNull final JSReferenceExpression expression) {
    final ASTNode namespaceNode = expression.getNode().findChildByType(JSElementTypes.E4X_NAMESPACE_REFERENCE);
    if (namespaceNode != null) return ((JSE4XNamespaceReference)namespaceNode.getPsi()).getNamespaceReference();
    final ASTNode colons = expression.getNode().findChildByType(JSTokenTypes.COLON_COLON);
    if (colons == null) return null;
    // The reference before "::" may be separated from it by comments or whitespace; anything but a
    // reference there gives null.
    final ASTNode before = TreeUtil.skipElementsBack(colons.getTreePrev(), JSTokenTypes.COMMENTS_AND_WHITESPACES);
    return before != null && before.getElementType() == JSElementTypes.REFERENCE_EXPRESSION ? (JSReferenceExpression)before.getPsi() : null;
  }

  /**
   * The namespace of an ActionScript reference like {@code ns::name}.
   */
  @Override
  @Nullable
  public JSReferenceExpression getNamespaceElement() {
    return getNamespaceReference(this);
  }

  @Override
  public PsiReference getReference() {
    return this;
  }

  @Override
  @NotNull
  public PsiElement getElement() {
    return this;
  }

  @Override
  @NotNull
  public TextRange getRangeInElement() {
    final ASTNode nameElement = getNameElement(getNode());
    // Without a name token the whole element is the range. Example: an element at offset 100 with
    // its name token at 102, 3 long, gives the range from 2 to 5.
    if (nameElement == null) return TextRange.from(0, getTextLength());
    return TextRange.from(nameElement.getStartOffset() - getNode().getStartOffset(), nameElement.getTextLength());
  }

  @Override
  @NotNull
  public String getCanonicalText() {
    return getText();
  }

  @Override
  @Nullable
  public PsiElement resolve() {
    final ResolveResult[] results = multiResolve(false);
    // Only a single valid result resolves. Several candidates or one invalid result give null;
    // callers that want them all use multiResolve.
    return results.length == 1 && results[0].isValidResult() ? results[0].getElement() : null;
  }

  @Override
  @NotNull
  public ResolveResult[] multiResolve(final boolean incompleteCode) {
    final ResolveCache.PolyVariantResolver<JSReferenceExpressionImpl> resolver =
      JSDialectSpecificHandlersFactory.forElement(this).createReferenceExpressionResolver(this, false);
    // Results are cached per reference by the resolve cache, which also keeps the same reference
    // from being resolved recursively.
    return ResolveCache.getInstance(getProject()).resolveWithCaching(this, resolver, true, incompleteCode);
  }

  @Override
  public boolean isReferenceTo(@NotNull final PsiElement element) {
    final String name = getReferenceName();
    // "new C()" names the class and calls its constructor
    final boolean constructorCall = JSResolveUtil.isConstructorFunction(element) && getParent() instanceof JSNewExpression &&
                                    ((JSNewExpression)getParent()).getMethodExpression() == this;
    // For a constructor call the written name need not equal the element's name. Each result is
    // mapped to its class constructor below before comparing.
    if (name == null || !(element instanceof PsiNamedElement) || !constructorCall && !name.equals(((PsiNamedElement)element).getName())) return false;
    for (ResolveResult result : multiResolve(false)) {
      final PsiElement resolved = constructorCall ? JSResolveUtil.getClassConstructor(result.getElement()) : result.getElement();
      // a member reached through a type resolves to an implicit element that stands for its declaration
      if (getManager().areElementsEquivalent(resolved, element) ||
          resolved instanceof JSImplicitElement && getManager().areElementsEquivalent(resolved.getNavigationElement(), element)) return true;
    }
    return false;
  }

  @Override
  public boolean isSoft() {
    return false;
  }

  @Override
  public PsiElement handleElementRename(@NotNull final String newElementName) throws IncorrectOperationException {
    return handleElementRenameInternal(newElementName);
  }

  /**
   * Puts the new name in place of the name token, whatever the reference resolves to.
   */
  @NotNull
  public PsiElement handleElementRenameInternal(@NotNull final String newElementName) throws IncorrectOperationException {
    final ASTNode nameElement = getNameElement(getNode());
    if (nameElement != null && !newElementName.equals(nameElement.getText())) {
      final ASTNode newNameElement = JSChangeUtil.createNameIdentifierWithContext(newElementName, this);
      getNode().replaceChild(nameElement, newNameElement);
    }
    return this;
  }

  @Override
  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    final String qualifiedName = element instanceof JSQualifiedNamedElement ? ((JSQualifiedNamedElement)element).getQualifiedName()
                                 : element instanceof PsiNamedElement ? ((PsiNamedElement)element).getName() : null;
    // An element with neither a qualified name nor a name leaves the reference unchanged.
    if (qualifiedName == null) return this;
    return bindToElement(this, qualifiedName, element, false);
  }

  /**
   * Makes the reference point to the element under the given qualified name. With justMakeQualified
   * only the written name changes: a plain name gets the qualifier; otherwise the whole reference is
   * written anew as the qualified name.
   */
  @NotNull
  public static JSReferenceExpression bindToElement(@NotNull final JSReferenceExpression expression,
                                                    @NotNull final String qualifiedName,
                                                    @NotNull final PsiElement element,
                                                    final boolean justMakeQualified) {
    final String newText = justMakeQualified && expression.getQualifier() != null ? expression.getText() : qualifiedName;
    // With justMakeQualified, an already qualified reference keeps its text and so comes back
    // unchanged. The same happens to one already written as the qualified name.
    if (newText.equals(expression.getText())) return expression;
    final ASTNode newNode = JSChangeUtil.createExpressionWithContext(newText, expression);
    // If the new text does not parse to a reference, nothing is replaced.
    if (newNode == null || !(newNode.getPsi() instanceof JSReferenceExpression)) return expression;
    // The reference is swapped for a new element; callers must go on with the returned one, not
    // the old one.
    return (JSReferenceExpression)expression.replace((JSExpression)newNode.getPsi());
  }

  /**
   * Whether a reference with this qualifier is resolved by walking up the scopes: an unqualified
   * name, or a member of "this" or "super".
   */
  public static boolean isLocalResolveQualifier(@Nullable final JSExpression qualifier) {
    return qualifier == null || qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression;
  }

  public static boolean doProcessLocalDeclarations(@NotNull final PsiElement context,
                                                   @Nullable final JSExpression qualifier,
                                                   @NotNull final PsiScopeProcessor processor,
                                                   final boolean skipClassMembers,
                                                   final boolean completion,
                                                   @Nullable final PsiElement stopAt) {
    return doProcessLocalDeclarations(context, qualifier, processor, skipClassMembers, completion, false, stopAt);
  }

  /**
   * Walks from the context up to the file (or to stopAt, which is asked too), asking every scope on
   * the way for its declarations, each told which of its children the walk comes from; a block that
   * is not a function's body offers its own (let, const, class) declarations, which a function body's
   * hoisting leaves out. A "this" or "super" qualifier starts the walk at the class the
   * expression is in, seen from inside, so only its members are seen.
   * Class members are skipped on the way when asked so, as for an unqualified name in a language
   * without implicit "this". In a type context the processor is put in type context for the walk,
   * so that classes, interfaces, type aliases and mapped types offer their type parameters.
   */
  public static boolean doProcessLocalDeclarations(@NotNull final PsiElement context,
                                                   @Nullable final JSExpression qualifier,
                                                   @NotNull final PsiScopeProcessor processor,
                                                   final boolean skipClassMembers,
                                                   final boolean completion,
                                                   final boolean typeContext,
                                                   @Nullable final PsiElement stopAt) {
    final ResolveState state = ResolveState.initial();
    if (qualifier instanceof JSThisExpression || qualifier instanceof JSSuperExpression) {
      final JSClass jsClass = PsiTreeUtil.getContextOfType(context, JSClass.class);
      // A "this" or "super" outside any class finds nothing but lets processing go on.
      if (jsClass == null) return true;
      // "super" sees only the members the class inherits
      if (qualifier instanceof JSSuperExpression && processor instanceof ResolveProcessor) {
        ((ResolveProcessor)processor).setToSkipClassDeclarationsOnce(true);
      }
      return jsClass.processDeclarations(processor, state, context, context);
    }
    final ResolveProcessor resolveProcessor = processor instanceof ResolveProcessor ? (ResolveProcessor)processor : null;
    // The earlier type context is saved so that the finally block restores it on every exit,
    // including an early stop and an exception.
    final boolean savedTypeContext = resolveProcessor != null && resolveProcessor.isTypeContext();
    if (typeContext && resolveProcessor != null) resolveProcessor.setTypeContext(true);
    try {
      // lastParent stays null for the first scope, so a context that is itself a class is asked
      // even when class members are skipped. Each later scope is told which child the walk came
      // from.
      PsiElement lastParent = null;
      // getContext is used rather than getParent, so an element whose context differs from its
      // tree parent continues the walk in that context.
      for (PsiElement scope = context; scope != null; scope = scope.getContext()) {
        if (!(skipClassMembers && scope instanceof JSClass && lastParent != null) &&
            !(scope instanceof JSBlockStatement && !(scope.getParent() instanceof JSFunction)
              ? JSResolveUtil.processDeclarationsInScope((JSBlockStatement)scope, processor, state, lastParent, context)
              : scope.processDeclarations(processor, state, lastParent, context))) {
          // False from a scope means the processor needs nothing more; the walk stops and passes
          // that on.
          return false;
        }
        // The file, or stopAt, is asked before the walk ends, so the declarations of stopAt itself
        // are seen.
        if (scope instanceof PsiFile || scope == stopAt) break;
        lastParent = scope;
      }
      return true;
    }
    finally {
      if (resolveProcessor != null) resolveProcessor.setTypeContext(savedTypeContext);
    }
  }
}
