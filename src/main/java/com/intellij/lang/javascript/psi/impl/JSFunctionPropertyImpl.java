package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSFunctionPropertyStub;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.IncorrectOperationException;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A method written as a property of an object literal, "{ name() {...} }", and likewise a getter
 * or a setter of an object literal. It is both the property and its function value.
 */
public class JSFunctionPropertyImpl<T extends JSFunctionPropertyStub<?>> extends JSFunctionBaseImpl<T> implements JSFunctionProperty {
  public JSFunctionPropertyImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public JSFunctionPropertyImpl(@NotNull final T stub, @NotNull final IStubElementType elementType) {
    super(stub, elementType);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitJSFunctionProperty(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  /**
   * The function is the value of the property itself; there is no separate value expression.
   */
  @Override
  @Nullable
  public JSExpression getValue() {
    return null;
  }

  @Override
  @Nullable
  public PsiPolyVariantReference getPropertyNameReference() {
    // Cached on the element and recomputed when it changes. A nameless property gives null, and
    // that null is cached too.
    return CachedValuesManager.getCachedValue(this, () -> {
      final String name = getName();
      return CachedValueProvider.Result.create(name != null ? new JSPropertyNameReference(this, name) : null, this);
    });
  }

  @Override
  public PsiReference getReference() {
    // The reference of the element is the reference of its property name.
    return getPropertyNameReference();
  }

  @Override
  @Nullable
  public String getInitializerReference() {
    // There is no initializer, because the property is itself the function; every initializer
    // accessor below gives null.
    return null;
  }

  @Override
  @Nullable
  public JSFunctionExpression tryGetFunctionInitializer() {
    return null;
  }

  @Override
  @Nullable
  public JSObjectLiteralExpression getObjectLiteralExpressionInitializer() {
    return null;
  }

  @Override
  @Nullable
  public JSLiteralExpression getLiteralExpressionInitializer() {
    return null;
  }

  /**
   * A method needs nothing outside of itself to be evaluated.
   */
  @Override
  public boolean canBeLocallyEvaluated() {
    return true;
  }

  /**
   * A method contributes nothing to the indexes besides itself.
   */
  @Override
  @Nullable
  public JSElementIndexingData getIndexingData() {
    return null;
  }

  @Nullable
  public PsiElement getTypeElement() {
    // The type element is the return type annotation of the method.
    return getReturnTypeElement();
  }

  /**
   * The type of the property: the function type of the method, or for an accessor the type it gets or
   * sets.
   */
  @Override
  @Nullable
  public JSType getJSType() {
    // The type comes from the member's own signature, not from an initializer.
    return TypeScriptTypeParser.buildTypeFromClassMember(this);
  }

  @Override
  public Icon getIcon(final int flags) {
    // The same icon rules as for a function declaration: accessor, method or function, with
    // modifiers and visibility.
    return JSFunctionImpl.getFunctionIcon(this, flags);
  }

  /**
   * The method is visible through the object literal, not in the scope around it.
   */
  @Override
  protected boolean processOuterDeclarations(@NotNull final PsiScopeProcessor processor,
                                             @NotNull final ResolveState state,
                                             @NotNull final PsiElement place) {
    return true;
  }

  /**
   * Removes the method from its object literal together with the comma that separates it.
   */
  @Override
  public void delete() throws IncorrectOperationException {
    final PsiElement parent = getParent();
    // Inside an object literal the separating comma goes too. Deleting a from "{ a() {}, b: 1 }"
    // leaves "{ b: 1 }". Spreads are included so a comma next to a spread is handled as well.
    if (parent instanceof JSObjectLiteralExpression) {
      JSChangeUtil.removeRangeWithRemovalOfCommas(this, ((JSObjectLiteralExpression)parent).getPropertiesIncludingSpreads());
    }
    else {
      // Outside an object literal, plain removal.
      super.delete();
    }
  }
}
