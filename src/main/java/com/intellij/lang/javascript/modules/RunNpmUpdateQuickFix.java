/*
 * Update-modules variant of the node-module install quick fix: it passes fixed flags true and
 * false with the given files to the parent constructor and differs only in its family name.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class RunNpmUpdateQuickFix extends InstallNodeModuleQuickFix {
  public RunNpmUpdateQuickFix(@NotNull ModuleElement module, @NotNull Collection<? extends VirtualFile> virtualFiles) {
    super(module, true, false, virtualFiles);
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("node.js.quickfix.install.node.module.update.modules.family.name");
  }
}
