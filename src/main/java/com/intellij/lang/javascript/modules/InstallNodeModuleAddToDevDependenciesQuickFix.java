package com.intellij.lang.javascript.modules;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Installs a missing npm module and records it under devDependencies.
 */
public class InstallNodeModuleAddToDevDependenciesQuickFix extends InstallNodeModuleQuickFix {
  public InstallNodeModuleAddToDevDependenciesQuickFix(@NotNull ModuleElement module, @NotNull Collection<? extends VirtualFile> packageJsonFiles) {
    // This class only sets the two flags of the parent constructor. The package.json files are
    // passed on as given.
    super(module, false, true, packageJsonFiles);
  }
}
