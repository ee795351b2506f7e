/*
 * Base for stub-backed JavaScript elements that serve as their own poly-variant reference, since
 * getReference and getElement both return the element itself. Subclasses supply multiResolve, and
 * resolve and isReferenceTo are both built on its results.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.stubs.IStubElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class JSPolyVariantReferenceBase<T extends JSStubElement<?>> extends JSStubElementImpl<T> implements PsiPolyVariantReference{
  public JSPolyVariantReferenceBase(final ASTNode node) {
    super(node);
  }

  public JSPolyVariantReferenceBase(final T stub, final IStubElementType type) {
    super(stub, type);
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
  @Nullable
  public PsiElement resolve() {
    ResolveResult[] resolveResults = multiResolve(false);
    // Only a single unambiguous target resolves; zero or several results give null.
    return resolveResults.length == 1 ? resolveResults[0].getElement() : null;
  }

  @Override
  public boolean isReferenceTo(@NotNull final PsiElement element) {
    final ResolveResult[] results = multiResolve(false);
    for (ResolveResult result : results) {
      // Compares with the PSI manager's equivalence check rather than identity, returning on the
      // first match among all results.
      if (getElement().getManager().areElementsEquivalent(result.getElement(), element)) return true;
    }

    return false;
  }
}
