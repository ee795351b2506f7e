package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.MultiMap;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the modules (CommonJS, ES6 or AMD) that can provide an unresolved name and builds the
 * quick fixes importing them, per element to register them on.
 */
public interface JsModulesSuggester {
  /**
   * Whether the result is a global declaration (in a plain script or a predefined library), which
   * needs no import.
   */
  boolean isResolvedGlobally(@NotNull ResolveResult result);

  /**
   * Keyed by the element to register fixes on; one element may get several fixes.
   */
  @NotNull
  MultiMap<PsiElement, LocalQuickFix> findFixes(@NotNull ResolveResult[] resolveResults);

  /**
   * The files of the predefined JavaScript libraries; names declared there are global.
   */
  @NotNull
  static Set<VirtualFile> getPredefinedLibraries(@NotNull PsiElement node) {
    // A new set on each call, so the caller may change it and look files up by hash.
    return new HashSet<>(JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles());
  }
}
