/*
 * PSI element for a JavaScript object literal, created from an AST node or a stub. Property
 * queries read children from the stub when one exists and from the tree otherwise, returning
 * either properties alone or properties together with spread expressions. Declarations inside the
 * literal are offered to resolution only for places meant to see its properties. Inserting a
 * property through addBefore or addAfter also inserts a separating comma through the superclass
 * add methods.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSObjectLiteralExpressionStub;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveState;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSObjectLiteralExpressionImpl extends JSStubElementImpl<JSObjectLiteralExpressionStub> implements JSObjectLiteralExpression, StubBasedPsiElement<JSObjectLiteralExpressionStub> {
  public JSObjectLiteralExpressionImpl(ASTNode node) {
    super(node);
  }

  public JSObjectLiteralExpressionImpl(JSObjectLiteralExpressionStub jsObjectLiteralExpressionStub) {
    super(jsObjectLiteralExpressionStub, JSStubElementTypes.OBJECT_LITERAL_EXPRESSION);
  }

  @NotNull
  public JSProperty[] getProperties() {
    // Returns an empty array, not null, when the literal has no properties.
    return getStubOrPsiChildren(JSExtendedLanguagesTokenSetProvider.PROPERTIES, JSProperty.ARRAY_FACTORY);
  }

  @Nullable
  public JSProperty getFirstProperty() {
    return (JSProperty)JSStubBasedPsiTreeUtil.getStubOrPsiChild(this, JSExtendedLanguagesTokenSetProvider.PROPERTIES);
  }

  /**
   * A null name yields null. Otherwise the method returns the first element found under that name
   * in this literal's scope that is a JSProperty, skipping other named elements, and returns null
   * if none qualifies.
   */
  public JSProperty findProperty(String name) {
    if (name == null) {
      return null;
    }

    Collection<JSElement> namedElements = JSResolveUtil.findNamedElementsInScope(name, this);
    for (JSElement namedElement : namedElements) {
      if (namedElement instanceof JSProperty) {
        return (JSProperty)namedElement;
      }
    }

    return null;
  }

  public void accept(@NotNull PsiElementVisitor visitor){
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSObjectLiteralExpression(this);
    } 
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public Icon getIcon(int flags) {
    return AllIcons.Json.Object;
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    // Because && binds tighter than ||, this reads: (lastParent is non-null and place is a
    // property) or JSPropertyImpl accepts the place. In every other case it returns true, so the
    // scope walk goes on without any declarations from this literal.
    if (lastParent != null && place instanceof JSProperty || JSPropertyImpl.placeToProcessProperties(place)) {
      return JSResolveUtil.processDeclarationsInScope(this, processor, state, lastParent, place);
    }
    return true;
  }

  @Override
  public PsiElement addBefore(@NotNull final PsiElement element, final PsiElement anchor) throws IncorrectOperationException {
    // The element is inserted first, and the comma step then works on the node that was actually
    // inserted.
    final PsiElement elt = super.addBefore(element, anchor);
    addCommaIfNeeded(elt);
    return elt;
  }

  @Override
  public PsiElement addAfter(@NotNull final PsiElement element, final PsiElement anchor) throws IncorrectOperationException {
    final PsiElement elt = super.addAfter(element, anchor);
    addCommaIfNeeded(elt);
    return elt;
  }

  private void addCommaIfNeeded(@Nullable final PsiElement elt) {
    // Only inserted properties get a comma; null or any other element is left as is.
    if (!(elt instanceof JSProperty)) return;
    // The lambdas call the superclass add methods, so inserting the comma bypasses this class's
    // own addBefore and addAfter overrides.
    JSChangeUtil.addCommaIfNeeded(elt, JSTokenTypes.LBRACE, JSTokenTypes.RBRACE,
                                  (childElement, anchor) -> super.addBefore(childElement, anchor),
                                  (childElement, anchor) -> super.addAfter(childElement, anchor));
  }

  @Override
  public JSExpression replace(final JSExpression element) {
    return JSChangeUtil.replaceExpression(this, element);
  }

  /**
   * Spread expressions such as `...rest` are collected alongside properties.
   */
  private static final TokenSet PROPERTIES_AND_SPREADS = TokenSet.orSet(JSExtendedLanguagesTokenSetProvider.PROPERTIES,
                                                         TokenSet.create(JSElementTypes.SPREAD_EXPRESSION));

  @NotNull
  @Override
  public JSElement[] getPropertiesIncludingSpreads() {
    return getStubOrPsiChildren(PROPERTIES_AND_SPREADS, JSElement.ARRAY_FACTORY);
  }

  public boolean isEmpty() {
    // `{}` is empty. `{...a}` has no property but has one spread, so the second check makes it
    // non-empty.
    return getFirstProperty() == null && getPropertiesIncludingSpreads().length == 0;
  }
}
