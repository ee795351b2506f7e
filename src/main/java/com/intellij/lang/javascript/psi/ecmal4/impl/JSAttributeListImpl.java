/*
 * Implements the attribute list of a declaration on top of either a stub or its AST. Most queries
 * first ask the green stub when one is loaded and otherwise scan the direct child nodes.
 * MODIFIER_TOKENS must be filled in the static block before ourModifiersTypeSet is built from its
 * values, because static initialisers run in textual order; if the order were reversed, the set
 * would be missing the modifier keywords. Attributes and decorators are read as stub-or-PSI
 * children. Modifier elements, the namespace reference element and the # marker are always looked
 * up in the AST.
 */
package com.intellij.lang.javascript.psi.ecmal4.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecmal4.JSAttribute;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSConditionalCompileVariableReference;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.lang.javascript.psi.stubs.JSAttributeListStub;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The modifiers of a declaration as written before it: access keywords, modifier keywords
 * ({@code static}, {@code async}, {@code export}, {@code *} of a generator, ...), ES decorators,
 * ActionScript metadata attributes and the ActionScript namespace reference. Answers come from the
 * stub when there is one and from the child tokens otherwise.
 */
public class JSAttributeListImpl extends JSStubElementImpl<JSAttributeListStub> implements JSAttributeList {
  /**
   * The keyword of each modifier that is written as a token; {@link ModifierType#INTRINSIC} has
   * none.
   */
  private static final Map<ModifierType, IElementType> MODIFIER_TOKENS = new EnumMap<>(ModifierType.class);

  static {
    MODIFIER_TOKENS.put(ModifierType.DYNAMIC, JSTokenTypes.DYNAMIC_KEYWORD);
    MODIFIER_TOKENS.put(ModifierType.OVERRIDE, JSTokenTypes.OVERRIDE_KEYWORD);
    MODIFIER_TOKENS.put(ModifierType.NATIVE, JSTokenTypes.NATIVE_KEYWORD);
    MODIFIER_TOKENS.put(ModifierType.FINAL, JSTokenTypes.FINAL_KEYWORD);
    MODIFIER_TOKENS.put(ModifierType.VIRTUAL, JSTokenTypes.VIRTUAL_KEYWORD);
    MODIFIER_TOKENS.put(ModifierType.STATIC, JSTokenTypes.STATIC_KEYWORD);
    MODIFIER_TOKENS.put(ModifierType.ABSTRACT, JSTokenTypes.ABSTRACT_KEYWORD);
    MODIFIER_TOKENS.put(ModifierType.DECLARE, JSTokenTypes.DECLARE_KEYWORD);
    MODIFIER_TOKENS.put(ModifierType.READONLY, JSTokenTypes.READONLY_KEYWORD);
    MODIFIER_TOKENS.put(ModifierType.ASYNC, JSTokenTypes.ASYNC_KEYWORD);
    // A generator star is not a keyword, so GENERATOR maps to the multiplication token. As a
    // result, findModifierElement returns a * child as the generator marker.
    MODIFIER_TOKENS.put(ModifierType.GENERATOR, JSTokenTypes.MULT);
    MODIFIER_TOKENS.put(ModifierType.EXPORT, JSTokenTypes.EXPORT_KEYWORD);
    MODIFIER_TOKENS.put(ModifierType.DEFAULT, JSTokenTypes.DEFAULT_KEYWORD);
    MODIFIER_TOKENS.put(ModifierType.GET, JSTokenTypes.GET_KEYWORD);
    MODIFIER_TOKENS.put(ModifierType.SET, JSTokenTypes.SET_KEYWORD);
  }

  /**
   * Every keyword an attribute list can hold: the access keywords and the modifier keywords.
   */
  public static final TokenSet ourModifiersTypeSet = TokenSet.orSet(
    JSTokenTypes.ACCESS_MODIFIERS,
    TokenSet.create(MODIFIER_TOKENS.values().toArray(IElementType.EMPTY_ARRAY)));

  /**
   * This constructor wraps a parsed node, and the next one wraps a stub with its element type;
   * every query below handles both states.
   */
  public JSAttributeListImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSAttributeListImpl(@NotNull final JSAttributeListStub stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JS visitors get the typed visitJSAttributeList callback, and any other visitor falls back to
    // the generic element visit.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSAttributeList(this);
    }
    else {
      super.accept(visitor);
    }
  }

  /**
   * The written access, or else the default one: internal in ActionScript, public elsewhere.
   */
  @Override
  @NotNull
  public AccessType getAccessType() {
    final JSAttributeListStub stub = getGreenStub();
    // With a stub, the stored access type is returned as is and the AST is not consulted.
    if (stub != null) return stub.getAccessType();
    final AccessType explicitType = getExplicitAccessType();
    if (explicitType != null) return explicitType;
    // When no access keyword is written, the ActionScript list element type defaults to
    // PACKAGE_LOCAL and every other element type defaults to PUBLIC.
    return getElementType() == JSStubElementTypes.ACTION_SCRIPT_ATTRIBUTE_LIST ? AccessType.PACKAGE_LOCAL : AccessType.PUBLIC;
  }

  @Override
  @Nullable
  public AccessType getExplicitAccessType() {
    // Only the first access keyword among the direct children counts, so a list written as "public
    // private" reports PUBLIC.
    final ASTNode accessNode = getNode().findChildByType(JSTokenTypes.ACCESS_MODIFIERS);
    if (accessNode == null) return null;
    final IElementType type = accessNode.getElementType();
    if (type == JSTokenTypes.PUBLIC_KEYWORD) return AccessType.PUBLIC;
    if (type == JSTokenTypes.PRIVATE_KEYWORD) return AccessType.PRIVATE;
    if (type == JSTokenTypes.PROTECTED_KEYWORD) return AccessType.PROTECTED;
    // Any access token other than public, private and protected falls through to PACKAGE_LOCAL.
    return AccessType.PACKAGE_LOCAL;
  }

  @Override
  public boolean hasModifier(@NotNull final ModifierType modifier) {
    final JSAttributeListStub stub = getGreenStub();
    if (stub != null) return stub.hasModifier(modifier);
    // Without a stub, only written keywords count here, so INTRINSIC, which has no token, is
    // always false in this class.
    return hasExplicitModifier(modifier);
  }

  /**
   * Whether the keyword of the modifier is written in the list, whatever is implied.
   */
  protected boolean hasExplicitModifier(@NotNull final ModifierType modifier) {
    return findModifierElement(modifier) != null;
  }

  @Override
  @Nullable
  public PsiElement findModifierElement(@NotNull final ModifierType modifier) {
    final IElementType token = MODIFIER_TOKENS.get(modifier);
    if (token == null) return null;
    // Only direct children are searched, and the first matching token wins.
    final ASTNode node = getNode().findChildByType(token);
    return node != null ? node.getPsi() : null;
  }

  @Override
  @NotNull
  public JSAttribute[] getAttributes() {
    // Reading through getStubOrPsiChildren lets this work from the stub alone when one is present.
    return getStubOrPsiChildren(JSStubElementTypes.ATTRIBUTE, JSAttribute.ARRAY_FACTORY);
  }

  @Override
  @NotNull
  public JSAttribute[] getAttributesByName(@NotNull final String name) {
    final List<JSAttribute> result = new ArrayList<>();
    for (JSAttribute attribute : getAttributes()) {
      // Names are compared exactly and case-sensitively, and attributes without a name never
      // match. For example, two Event attributes and one Bindable attribute queried for "Event"
      // give two elements in list order.
      if (name.equals(attribute.getName())) result.add(attribute);
    }
    return result.isEmpty() ? JSAttribute.EMPTY_ARRAY : result.toArray(JSAttribute.EMPTY_ARRAY);
  }

  @Override
  @Nullable
  public JSAttribute findAttributeByName(@NotNull final String name) {
    for (JSAttribute attribute : getAttributes()) {
      // Only the first attribute with the name is returned; any duplicates are reachable only
      // through getAttributesByName.
      if (name.equals(attribute.getName())) return attribute;
    }
    return null;
  }

  @Override
  @NotNull
  public ES6Decorator[] getDecorators() {
    return getStubOrPsiChildren(JSStubElementTypes.ES6_DECORATOR, ES6Decorator.ARRAY_FACTORY);
  }

  @Override
  @Nullable
  public String getNamespace() {
    final JSAttributeListStub stub = getGreenStub();
    if (stub != null) return stub.getNamespace();
    final JSReferenceExpression namespaceElement = getNamespaceElement();
    // Without a stub, the namespace is the whole text of the reference expression child, qualifier
    // included.
    return namespaceElement != null ? namespaceElement.getText() : null;
  }

  @Override
  @Nullable
  public JSReferenceExpression getNamespaceElement() {
    // The first reference expression child is taken as the namespace. The cast relies on
    // REFERENCE_EXPRESSION nodes producing JSReferenceExpression PSI.
    final ASTNode node = getNode().findChildByType(JSElementTypes.REFERENCE_EXPRESSION);
    return node != null ? (JSReferenceExpression)node.getPsi() : null;
  }

  @Override
  @Nullable
  public JSConditionalCompileVariableReference getConditionalCompileVariableReference() {
    final JSAttributeListStub stub = getGreenStub();
    // A stub that records no conditional compile variable answers null without touching the AST.
    // When the stub records one, or there is no stub, the node is searched in the AST.
    if (stub != null && !stub.hasConditionalCompilerVariable()) return null;
    final ASTNode node = getNode().findChildByType(JSElementTypes.CONDITIONAL_COMPILE_VARIABLE_REFERENCE);
    return node != null ? (JSConditionalCompileVariableReference)node.getPsi() : null;
  }

  /**
   * Whether the list ends with the {@code #} that makes the member name private.
   */
  @Override
  public boolean hasPrivateSharp() {
    // Only a direct # token child counts.
    return getNode().findChildByType(JSTokenTypes.SHARP) != null;
  }
}
