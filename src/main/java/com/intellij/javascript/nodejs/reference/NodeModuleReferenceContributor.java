/*
 * Adds module references to JavaScript strings that name a module, and only to hosts that are not
 * TypeScript. getReferences() takes the actual path out of the written path. It gives up for paths
 * that NodeModuleSearchUtil treats as file modules, which are left to other handling. Any other
 * path gets one NonFileModulePsiReference.
 */
package com.intellij.javascript.nodejs.reference;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.modules.JSBaseModuleReferenceContributor;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeModuleReferenceContributor extends JSBaseModuleReferenceContributor {
  @NotNull
  @Override
  protected PsiReference[] getReferences(@NotNull String modulePath,
                                         @NotNull PsiElement host,
                                         int modulePathOffsetInHost,
                                         @Nullable PsiReferenceProvider provider,
                                         boolean isCommonJS) {
    // The pair holds the shift of the actual path within modulePath and the path itself; the shift
    // is added to the host offset so the reference range covers only the actual path.
    Pair<Integer, String> path = JSModuleReferenceContributor.getActualPath(modulePath);
    String requiredModulePath = path.second;

    if (NodeModuleSearchUtil.isFileModuleRequired(requiredModulePath)) {
      return PsiReference.EMPTY_ARRAY;
    }

    return new PsiReference[] {
      new NonFileModulePsiReference(host, requiredModulePath, modulePathOffsetInHost + path.first)
    };
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    // Hosts in TypeScript get no references from this contributor.
    return !DialectDetector.isTypeScript(host);
  }
}
