/*
 * Contributes a single node-modules reference for module strings in TypeScript hosts, using the
 * same soft-reference rule as the path contributor. Strings that NodeModuleSearchUtil classifies
 * as file-module paths get no reference from this contributor.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.frameworks.modules.JSBaseModuleReferenceContributor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptNodeModulesReferenceContributor extends JSBaseModuleReferenceContributor {

  @Override
  @NotNull
  protected PsiReference[] getReferences(@NotNull final String unquotedRefText, @NotNull final PsiElement host, final int offset, @Nullable PsiReferenceProvider provider, boolean isRequire) {
    if (NodeModuleSearchUtil.isFileModuleRequired(unquotedRefText)) return PsiReference.EMPTY_ARRAY;

    // A require call or a non-TypeScript host makes the reference soft, so failing to resolve it
    // is not reported as an error.
    final boolean softRef = TypeScriptModuleReferenceContributor.isSoftTypeScriptRef(host, isRequire);
    // One reference covers the whole module name, starting at the given offset within the host.
    return new PsiReference[]{
      new TypeScriptNodeReference(host, unquotedRefText, offset) {
        @Override
        public boolean isSoft() {
          return softRef;
        }
      }
    };
  }

  @Override
  public boolean isApplicable(@NotNull final PsiElement host) {
    return DialectDetector.isTypeScript(host);
  }
}
