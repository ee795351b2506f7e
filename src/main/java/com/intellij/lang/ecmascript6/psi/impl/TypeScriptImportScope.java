package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

/**
 * The files whose symbols may be imported into a TypeScript file: external modules (files with an
 * import or an export at the top level), TypeScript or JavaScript, other than the file itself.
 */
public class TypeScriptImportScope extends JSImportScope {
  public TypeScriptImportScope(@NotNull final Project project,
                               @NotNull final VirtualFile contextFile,
                               @NotNull final GlobalSearchScope baseScope) {
    super(project, contextFile, baseScope, JSFile.ModuleStatus.ES6);
  }

  @Override
  protected boolean isImportableFile(final PsiFile file) {
    // An external module is importable whatever its module status. Any other file must have the
    // ES6 status, so CommonJS and MAYBE_COMMONJS files are left out.
    return file instanceof JSFile && (ES6PsiUtil.isExternalModule(file) || super.isImportableFile(file));
  }
}
