/*
 * Passes true as the dev flag to the shared recording fix, together with the module, the candidate
 * package.json files and the node_modules folder, which may be null.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records an installed module that package.json does not declare under devDependencies.
 */
class RecordModuleIntoDevPackageJsonQuickFix extends RecordModuleIntoPackageJsonQuickFix {
  RecordModuleIntoDevPackageJsonQuickFix(@NotNull InstallNodeModuleQuickFix.ModuleElement module,
                                    @NotNull Collection<VirtualFile> packageJsonFiles,
                                    @Nullable VirtualFile nodeModules) {
    super(module, packageJsonFiles, true, nodeModules);
  }
}
