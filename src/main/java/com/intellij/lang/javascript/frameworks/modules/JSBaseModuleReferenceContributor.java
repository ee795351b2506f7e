/*
 * Routes both entry points of the module reference contributor interface into one abstract
 * getReferences. CommonJS requests pass true and all other requests pass false. Both public
 * methods are final, so subclasses implement only getReferences and cannot bypass that flag. A
 * shared static helper decides whether references for a module path are soft.
 */
package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.library.core.NodeCoreLibraryManager;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSBaseModuleReferenceContributor implements JSModuleReferenceContributor {
  @Override
  public final @NotNull PsiReference[] getCommonJSModuleReferences(@NotNull String unquotedEscapedText, @NotNull PsiElement host,
                                                                   int offset, final @Nullable PsiReferenceProvider provider) {
    return getReferences(unquotedEscapedText, host, offset, provider, true);
  }

  @Override
  public final @NotNull PsiReference[] getAllReferences(@NotNull String unquotedEscapedText, @NotNull PsiElement host, int offset,
                                                        final @Nullable PsiReferenceProvider provider) {
    return getReferences(unquotedEscapedText, host, offset, provider, false);
  }

  protected abstract @NotNull PsiReference[] getReferences(@NotNull String unquotedRefText,
                                                           @NotNull PsiElement host,
                                                           int offset,
                                                           @Nullable PsiReferenceProvider provider,
                                                           boolean isCommonJS);

  /**
   * For CommonJS, a path that NodeModuleSearchUtil.isFileModuleRequired accepts is soft only when
   * the original containing file is valid and associated with the Node core library; every other
   * CommonJS path is soft. For other module styles a path is soft only when it is not relative and
   * does not end in .js, e.g. "lodash" is soft while "./a" and "lib/x.js" are not.
   */
  protected static boolean isSoft(@NotNull PsiElement host, @NotNull String modulePath, boolean isCommonJS) {
    if (isCommonJS) {
      if (NodeModuleSearchUtil.isFileModuleRequired(modulePath)) {
        PsiFile file = host.getContainingFile();
        // getOriginalFile maps a copy of the file back to its original before the validity and
        // library checks.
        if (file != null) file = file.getOriginalFile();
        return file != null && file.isValid() ? NodeCoreLibraryManager.isAssociatedWithNodeCoreLibrary(file) : false;
      }
      return true;
    }
    return !JSModuleFileReferenceSet.isRelative(modulePath) && !modulePath.endsWith(".js");
  }
}
