package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.DelegatingGlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

/**
 * The files whose symbols may be imported into a file: the files of the base scope, except the
 * file itself, that are JavaScript modules of the given kind (ES6 modules or CommonJS modules).
 */
public class JSImportScope extends DelegatingGlobalSearchScope {
  @NotNull private final Project myProject;
  @NotNull private final VirtualFile myContextFile;
  @NotNull private final JSFile.ModuleStatus myModuleStatus;

  public JSImportScope(@NotNull final Project project,
                       @NotNull final VirtualFile contextFile,
                       @NotNull final GlobalSearchScope baseScope,
                       @NotNull final JSFile.ModuleStatus moduleStatus) {
    super(baseScope);
    myProject = project;
    myContextFile = contextFile;
    myModuleStatus = moduleStatus;
  }

  @Override
  public boolean contains(@NotNull final VirtualFile file) {
    // The context file is rejected first, so a file is never offered imports from itself. The base
    // scope is checked before the PSI lookup, so only files it holds are looked up.
    if (file.equals(myContextFile) || !super.contains(file)) return false;
    return isImportableFile(getPsiFile(file));
  }

  /**
   * Whether symbols of the file can be imported: a JavaScript file that is a module of the kind;
   * a module that may be CommonJS counts as CommonJS.
   */
  protected boolean isImportableFile(final PsiFile file) {
    if (!(file instanceof JSFile)) return false;
    final JSFile.ModuleStatus status = ((JSFile)file).getModuleStatus();
    if (status == myModuleStatus) return true;
    // MAYBE_COMMONJS is accepted only when CommonJS modules are asked for; an ES6 scope rejects
    // such files.
    return myModuleStatus == JSFile.ModuleStatus.COMMONJS && status == JSFile.ModuleStatus.MAYBE_COMMONJS;
  }

  protected final PsiFile getPsiFile(@NotNull final VirtualFile file) {
    // An invalid file or a directory gives null, which isImportableFile rejects.
    return file.isValid() && !file.isDirectory() ? PsiManager.getInstance(myProject).findFile(file) : null;
  }
}
