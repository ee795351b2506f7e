/*
 * Builds module path references for any host that is not TypeScript. It takes the actual module
 * path out of the reference text and shifts its start by the host offset. Softness comes from the
 * shared base rule, and references are built by an anonymous JSModuleFileReferenceSet whose isSoft
 * returns that precomputed value.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDefaultModuleReferenceContributor extends JSBaseModuleReferenceContributor {
  @Override
  protected @NotNull PsiReference [] getReferences(@NotNull String unquotedRefText,
                                                   @NotNull PsiElement host,
                                                   int offset,
                                                   @Nullable PsiReferenceProvider provider,
                                                   boolean isCommonJS) {
    final Pair<Integer, String> info = JSModuleReferenceContributor.getActualPath(unquotedRefText);
    final String modulePath = info.second;
    // The pair's first value is added to the host offset to give the start index for the reference
    // set, e.g. a first value of 2 with offset 1 gives index 3.
    final int index = (info.first) + offset;
    boolean isSoft = isSoft(host, modulePath, isCommonJS);

    // No template name is passed on this path; subclasses can call the six-argument overload with
    // one.
    return getReferences(host, provider, modulePath, index, isSoft, null);
  }

  /**
   * Overridable construction hook; the captured isSoft value replaces the reference set's own
   * softness for every reference it creates.
   */
  protected @NotNull PsiReference[] getReferences(@NotNull PsiElement host,
                                                  @Nullable PsiReferenceProvider providerForEachFragment,
                                                  String modulePath,
                                                  int index,
                                                  boolean isSoft,
                                                  String templateName) {
    return new JSModuleFileReferenceSet(modulePath, host, index, providerForEachFragment, templateName) {
      @Override
      protected boolean isSoft() {
        return isSoft;
      }
    }.getAllReferences();
  }

  @Override
  public boolean isApplicable(final @NotNull PsiElement host) {
    return !DialectDetector.isTypeScript(host);
  }
}
