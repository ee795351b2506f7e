/*
 * Turns each accepted module string into exactly one resolvable module reference, leaving
 * resolution, softness, completion variants and weight to overridable hooks. getReferences wraps
 * the text in an anonymous JSResolvableModuleReference whose doResolve calls resolveElement with
 * the host and the reference text. resolveReferences applies the same text filter and calls
 * resolveElement directly, turning the results into elements. Subclasses must supply
 * resolveElement and getDefaultWeight; the other hooks default to accepting any text, soft
 * references and no variants.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSResolvableModuleReferenceContributor extends JSBaseModuleReferenceContributor {

  @NotNull
  protected abstract ResolveResult[] resolveElement(@NotNull PsiElement context, @NotNull String path);

  @NotNull
  @Override
  protected final PsiReference[] getReferences(@NotNull String unquotedRefText,
                                               @NotNull final PsiElement host,
                                               int offset, @Nullable PsiReferenceProvider provider, final boolean isCommonJS) {
    // Rejected text gets no reference at all, so it is neither resolved nor offered completion.
    if (!isAcceptableText(unquotedRefText)) {
      return PsiReference.EMPTY_ARRAY;
    }

    final PsiReference[] references = {
      new JSResolvableModuleReference(host, unquotedRefText, offset) {
        @NotNull
        @Override
        protected ResolveResult[] doResolve(@NotNull PsiElement element) {
          // The element argument is not used; getElement() is the same host passed to
          // getReferences.
          return resolveElement(getElement(), getCanonicalText());
        }

        @Override
        public boolean isSoft() {
          // Replaces the always-soft default of the base reference with the contributor's
          // decision, made from the captured text, host and CommonJS flag.
          return isSoftReference(unquotedRefText, host, isCommonJS);
        }

        @Override
        public int getWeight() {
          return getDefaultWeight();
        }

        @NotNull
        @Override
        public Object[] getVariants() {
          return JSResolvableModuleReferenceContributor.this.getVariants(getElement());
        }
      }
    };
    return references;
  }

  /**
   * Hook for subclasses; by default every reference is soft.
   */
  protected boolean isSoftReference(@NotNull String unquotedRefText, @NotNull PsiElement host, boolean isCommonJS) {
    return true;
  }

  @NotNull
  @Override
  public final Collection<PsiElement> resolveReferences(@NotNull PsiElement context, @NotNull String path, boolean isCommonJS) {
    // Uses the same filter as getReferences, so direct resolution and reference resolution agree
    // on which texts are ignored.
    if (!isAcceptableText(path)) {
      return ContainerUtil.emptyList();
    }

    return JSResolveResult.toElements(resolveElement(context, path));
  }

  protected boolean isAcceptableText(@NotNull String unquotedRefText) {
    return true;
  }

  @NotNull
  protected Object[] getVariants(@NotNull PsiElement element) {
    return ArrayUtilRt.EMPTY_OBJECT_ARRAY;
  }

  @Override
  public abstract int getDefaultWeight();
}
