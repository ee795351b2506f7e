/*
 * Resolves module specifiers against pattern-based external module declarations found through
 * TypeScriptUtil, searching from the original file. It applies to any host, takes its softness
 * from the shared TypeScript rule, and ranks by the TS_PATTERN_MODULE weight.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.modules.JSResolvableModuleReferenceContributor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptPatternModuleReferenceContributor extends JSResolvableModuleReferenceContributor {
  @Override
  @NotNull
  protected ResolveResult[] resolveElement(@NotNull PsiElement element, @NotNull String text) {
    return TypeScriptUtil.findPatternBasedExternalModule(
      element.getContainingFile().getOriginalFile(),
      text,
      element.getProject()
    );
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    // No dialect check is made here, unlike the path-mapping contributor, so every host is offered
    // this resolution.
    return true;
  }

  @Override
  protected boolean isSoftReference(@NotNull String unquotedRefText, @NotNull PsiElement host, boolean isCommonJS) {
    return TypeScriptModuleReferenceContributor.isSoftTypeScriptRef(host, isCommonJS);
  }

  @Override
  public int getDefaultWeight() {
    // The weight ranks pattern-module results among the other module reference kinds.
    return JSModuleBaseReference.ModuleTypes.TS_PATTERN_MODULE.weight();
  }
}
