package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSVariableStubBase;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.ElementBase;
import com.intellij.psi.impl.source.tree.TreeUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of variables, fields and parameters. The name, the flags and what the initializer looks
 * like come from the stub when there is one; the type is computed once per version of the element
 * from its declared type or its initializer.
 */
public abstract class JSVariableBaseImpl<StubT extends JSVariableStubBase<PsiT>, PsiT extends JSVariable>
  extends JSQualifiedNamedElementBaseImpl<StubT> implements JSVariable, JSCachingTypeOwner, JSCachingNamespaceOwner {
  /**
   * The tokens that can name a variable or a type.
   */
  public static final TokenSet IDENTIFIER_TOKENS_SET = JSKeywordSets.IDENTIFIER_TOKENS_SET;

  /**
   * The nodes that may stand between a variable and its declaring statement.
   */
  private static final TokenSet DESTRUCTURING_NODES = TokenSet.orSet(JSElementTypes.DESTRUCTURING_CONTAINERS,
                                                                     JSStubElementTypes.DESTRUCTURING_PROPERTIES,
                                                                     JSExtendedLanguagesTokenSetProvider.DESTRUCTURING_ELEMENTS,
                                                                     TokenSet.create(JSStubElementTypes.DESTRUCTURING_ARRAY_REST));
  private static final TokenSet BLOCK_SCOPE_KEYWORDS = TokenSet.create(JSTokenTypes.LET_KEYWORD, JSTokenTypes.CONST_KEYWORD);

  private volatile String myName;

  protected JSVariableBaseImpl(@NotNull final ASTNode node) {
    super(node);
  }

  protected JSVariableBaseImpl(@NotNull final StubT stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void clearCaches() {
    super.clearCaches();
    myName = null;
  }

  @Override
  @Nullable
  public String getName() {
    String name = myName;
    if (name == null) {
      name = doGetName();
      myName = name;
    }
    return name;
  }

  /**
   * The name from the stub, from the name identifier or, for a field with a computed name, from the
   * value of the computed name.
   */
  @Nullable
  protected String doGetName() {
    final StubT stub = getGreenStub();
    if (stub != null) return stub.getName();
    ASTNode nameNode = findNameIdentifier();
    boolean computedName = false;
    if (nameNode == null) {
      nameNode = JSPsiImplUtils.getComputedNameOfVariable(getNode(), false);
      computedName = nameNode != null;
    }
    return getResultNameFromNameNode(nameNode, computedName);
  }

  @Nullable
  protected String getResultNameFromNameNode(@Nullable final ASTNode nameNode, final boolean computedName) {
    if (nameNode == null) return null;
    if (computedName) {
      final PsiElement psi = nameNode.getPsi();
      return psi instanceof ES6ComputedName ? JSPsiImplUtils.getValidNameFromComputedName((ES6ComputedName)psi) : null;
    }
    return JSPsiImplUtils.getNameFromIdentifier(nameNode);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull final String name) throws IncorrectOperationException {
    if (setComputedPropertyName(name, this)) return this;
    final PsiElement result = super.setName(name);
    myName = null;
    return result;
  }

  @Override
  @Nullable
  public ASTNode findNameIdentifier() {
    return findVariableNameIdentifier(getNode());
  }

  /**
   * The identifier that names the variable node; a qualified name written as a reference (as
   * ActionScript allows) counts when it comes before the initializer.
   */
  @Nullable
  public static ASTNode findVariableNameIdentifier(@NotNull final ASTNode node) {
    final ASTNode identifier = node.findChildByType(JSKeywordSets.IDENTIFIER_NAMES);
    if (identifier != null) return identifier;
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      final IElementType type = child.getElementType();
      if (type == JSTokenTypes.EQ) return null;
      if (type == JSElementTypes.REFERENCE_EXPRESSION) return child;
    }
    return null;
  }

  /**
   * Renames a member with a computed name such as ['name'] by rewriting the string of the computed
   * name. Returns false when the element has no such name, so the caller renames the identifier.
   */
  public static boolean setComputedPropertyName(@NotNull final String name, @NotNull final PsiElement element) {
    if (!(element instanceof JSComputedPropertyNameOwner)) return false;
    final ES6ComputedName computedName = ((JSComputedPropertyNameOwner)element).getComputedPropertyName();
    if (computedName == null) return false;
    final JSExpression expression = computedName.getExpression();
    if (!(expression instanceof JSLiteralExpression) || !((JSLiteralExpression)expression).isQuotedLiteral()) return false;
    final String text = expression.getText();
    final char quote = text.charAt(0);
    expression.replace(JSChangeUtil.createExpressionWithContext(quote + StringUtil.escapeStringCharacters(name) + quote, expression).getPsi(JSExpression.class));
    return true;
  }

  /**
   * Removes an element of an array pattern. A slot in the middle stays as a hole so the positions
   * of the following elements do not change; the last element takes its comma with it.
   */
  public static void removeDestructuringArrayItem(@NotNull final JSDestructuringArray array, @NotNull final PsiElement item) {
    final ASTNode arrayNode = array.getNode();
    final ASTNode itemNode = item.getNode();
    final ASTNode next = TreeUtil.skipElements(itemNode.getTreeNext(), JSTokenTypes.COMMENTS_AND_WHITESPACES);
    final boolean isLast = next == null || next.getElementType() == JSTokenTypes.RBRACKET;
    if (isLast) {
      final ASTNode previous = TreeUtil.skipElementsBack(itemNode.getTreePrev(), JSTokenTypes.COMMENTS_AND_WHITESPACES);
      if (previous != null && previous.getElementType() == JSTokenTypes.COMMA) {
        arrayNode.removeRange(previous, itemNode.getTreeNext());
        return;
      }
    }
    arrayNode.removeChild(itemNode);
  }

  /**
   * Whether the variable node is declared with let or const, looking through the destructuring
   * patterns it may sit in.
   */
  public static boolean hasBlockScope(@NotNull final ASTNode variableNode) {
    ASTNode parent = variableNode.getTreeParent();
    while (parent != null && DESTRUCTURING_NODES.contains(parent.getElementType())) {
      parent = parent.getTreeParent();
    }
    return parent != null && JSElementTypes.VAR_STATEMENTS.contains(parent.getElementType()) &&
           parent.findChildByType(BLOCK_SCOPE_KEYWORDS) != null;
  }

  @Override
  public boolean hasBlockScope() {
    final StubT stub = getGreenStub();
    if (stub != null) return stub.hasBlockScope();
    return hasBlockScope(getNode());
  }

  @Override
  public boolean isConst() {
    final StubT stub = getGreenStub();
    if (stub != null) return stub.isConst();
    final JSVarStatement statement = getStatement();
    if (statement != null && statement.getVarKeyword() == JSVarStatement.VarKeyword.CONST) return true;
    final JSAttributeList attributeList = getAttributeList();
    return attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.READONLY);
  }

  @Override
  @Nullable
  public JSVarStatement getStatement() {
    PsiElement parent = getParent();
    while (parent != null && DESTRUCTURING_NODES.contains(parent.getNode().getElementType())) {
      parent = parent.getParent();
    }
    return parent instanceof JSVarStatement ? (JSVarStatement)parent : null;
  }

  /**
   * A variable is local when a function encloses it, or when it is block scoped inside a block.
   */
  @Override
  public boolean isLocal() {
    return PsiTreeUtil.getContextOfType(this, JSFunction.class) != null ||
           hasBlockScope() && PsiTreeUtil.getContextOfType(this, JSBlockStatement.class) != null;
  }

  /**
   * The element the variable is visible in: the nearest block for a block-scoped variable, the
   * nearest function or file otherwise.
   */
  @Override
  @Nullable
  public PsiElement getDeclarationScope() {
    if (hasBlockScope()) {
      return PsiTreeUtil.getContextOfType(this, JSBlockStatement.class, JSExecutionScope.class);
    }
    return PsiTreeUtil.getContextOfType(this, JSExecutionScope.class);
  }

  /**
   * Usages of a variable declared in a function or a block can be only inside it.
   */
  protected boolean useLocalSearchScope(@Nullable final PsiElement declarationScope) {
    return declarationScope instanceof JSFunction || declarationScope instanceof JSBlockStatement;
  }

  @Override
  @NotNull
  public SearchScope getUseScope() {
    final PsiElement declarationScope = getDeclarationScope();
    if (declarationScope != null && useLocalSearchScope(declarationScope)) {
      return new LocalSearchScope(declarationScope);
    }
    return super.getUseScope();
  }

  @Override
  @Nullable
  public JSExpression getInitializer() {
    final ASTNode node = JSTreeUtil.getInitializerNode(getNode());
    return node != null ? (JSExpression)node.getPsi() : null;
  }

  @Override
  public boolean hasInitializer() {
    final StubT stub = getGreenStub();
    if (stub != null) return stub.hasInitializer();
    return getInitializer() != null;
  }

  @Override
  public boolean hasOwnInitializer() {
    final StubT stub = getGreenStub();
    if (stub != null) return stub.hasOwnInitializer();
    return getInitializer() != null;
  }

  /**
   * The initializer, taken from the stub tree when the stub keeps it, so the tree is not loaded.
   */
  @Override
  @Nullable
  public JSExpression getInitializerOrStub() {
    final StubT stub = getGreenStub();
    if (stub == null) return getInitializer();
    if (!stub.keepsInitializerStub()) return null;
    final JSExpression[] expressions = getStubOrPsiChildren(JSExtendedLanguagesTokenSetProvider.EXPRESSIONS, JSExpression.ARRAY_FACTORY);
    return expressions.length > 0 ? expressions[0] : null;
  }

  /**
   * The text of the initializer when it is a literal or a reference; such an initializer is cheap
   * to keep in the stub and tells a lot about the variable.
   */
  @Override
  @Nullable
  public String getLiteralOrReferenceInitializerText() {
    final StubT stub = getGreenStub();
    if (stub != null) return stub.getLiteralOrReferenceInitializerText();
    final JSExpression initializer = getInitializer();
    return initializer instanceof JSLiteralExpression || initializer instanceof JSReferenceExpression ? initializer.getText() : null;
  }

  @Override
  @Deprecated
  @Nullable
  public String getTypeString() {
    final StubT stub = getGreenStub();
    if (stub != null) return stub.getTypeString();
    return JSTypeUtils.serializeType(getJSType());
  }

  @Override
  @Nullable
  public PsiElement getTypeElement() {
    return JSPsiImplUtils.getTypeElementFromDeclaration(this);
  }

  /**
   * The variable's own list, or else the list of the statement that declares it, which holds the
   * modifiers of all its variables, as in {@code private static x = 1, y;}.
   */
  @Override
  @Nullable
  public JSAttributeList getAttributeList() {
    JSAttributeList attributeList = JSUtils.getAttributeList(this);
    if (attributeList != null) return attributeList;
    PsiElement parent = getParent();
    return parent instanceof JSVarStatement ? ((JSVarStatement)parent).getAttributeList() : null;
  }

  /**
   * The type of the variable, computed once per change of the variable.
   */
  @Override
  @Nullable
  public JSType getJSType() {
    return JSCachingTypeOwner.super.getJSType();
  }

  /**
   * The declared type, or else the type of the initializer.
   */
  @Override
  @Nullable
  public JSType calculateType() {
    final JSType explicitType = doGetExplicitlyDeclaredType();
    if (explicitType != null) return explicitType;
    final JSExpression initializer = getInitializer();
    return initializer != null ? JSTypeofTypeImpl.typeOfTypeWithWidening(initializer, JSTypeSourceFactory.createTypeSource(this, false)) : null;
  }

  @Override
  @Nullable
  public JSType calculateDeclarationTypeStubSafe() {
    return doGetExplicitlyDeclaredType();
  }

  /**
   * The type written for the variable: a type annotation or a type from its doc comment.
   */
  @Nullable
  protected JSType doGetExplicitlyDeclaredType() {
    return JSPsiImplUtils.getTypeFromDeclaration(this);
  }

  @Override
  @NotNull
  public JSAttributeList.AccessType getAccessType() {
    final StubT stub = getGreenStub();
    if (stub != null) return stub.getAccessType();
    return calcAccessType();
  }

  @NotNull
  protected JSAttributeList.AccessType calcAccessType() {
    return JSPsiImplUtils.getAccessType(this);
  }

  /**
   * A variable offers itself; its initializer is not a scope of its own.
   */
  @Override
  public boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                     @NotNull final ResolveState state,
                                     final PsiElement lastParent,
                                     @NotNull final PsiElement place) {
    return processor.execute(this, state);
  }

  @Override
  public void delete() throws IncorrectOperationException {
    if (JSVarStatementBase.handleChildDeletion(this)) return;
    final ASTNode node = getNode();
    node.getTreeParent().removeChild(node);
  }

  @Override
  public Icon getIcon(final int flags) {
    final JSAttributeList attributeList = getAttributeList();
    final boolean isStatic = attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.STATIC);
    final Icon icon = blendFlags(getParent() instanceof JSClass || getStatement() != null && getStatement().getParent() instanceof JSClass
                                 ? PlatformIcons.FIELD_ICON : PlatformIcons.VARIABLE_ICON, isStatic, isConst());
    return ElementBase.iconWithVisibilityIfNeeded(flags, icon, getAccessType().getIcon());
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSVariable(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
