/*
 * Represents a module name inside a PSI element as a soft reference that can resolve to several
 * targets, with the lookup itself left to subclasses. multiResolve goes through the project's
 * ResolveCache, which calls doResolve with the host element, and resolve() reduces those results
 * to a single element through JSResolveResult. The text range starts at the given offset and spans
 * the module text. Renaming and binding never change the stored text.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.psi.resolve.JSReferenceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSResolvableModuleReference implements PsiPolyVariantReference, JSModuleBaseReference {
  @NotNull private final String myReferenceText;
  @NotNull protected final PsiElement myElement;
  private final int myOffset;

  public JSResolvableModuleReference(@NotNull PsiElement element, @NotNull String unquotedEscapedModuleName, int offset) {
    myReferenceText = unquotedEscapedModuleName;
    myOffset = offset;
    myElement = element;
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return myElement;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    // The range length is the stored module text length, so offset 1 with text lodash gives the
    // range 1 to 7 within the host.
    return TextRange.from(myOffset, getCanonicalText().length());
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    final ResolveResult[] resolveResults = multiResolve(false);
    return JSResolveResult.resolve(resolveResults);
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    // Returns null without changing the module text.
    return null;
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return element;
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    return myReferenceText;
  }

  @NotNull
  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    // Results are cached per reference in the project-wide cache, so doResolve runs again only
    // after the cache is invalidated.
    final ResolveCache resolveCache = ResolveCache.getInstance(myElement.getProject());
    ResolveCache.PolyVariantResolver<JSResolvableModuleReference> resolver =
      (reference, incompleteCode1) -> doResolve(reference.getElement());
    return resolveCache.resolveWithCaching(this, resolver, false, incompleteCode);
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    return JSReferenceUtil.isReferenceTo(this, myReferenceText, element);
  }

  @Override
  public boolean isSoft() {
    // Soft, so an unresolved module name is not reported as an error unless a subclass overrides
    // this.
    return true;
  }

  /**
   * Computes the targets for the host element; it is reached only through the cached call in
   * multiResolve.
   */
  @NotNull
  protected abstract ResolveResult[] doResolve(@NotNull PsiElement element);
}
