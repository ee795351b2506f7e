/*
 * The mapping is split into two calls: isAvailable tells whether an implementation handles a
 * module name in a given node_modules structure, and getMappedModules yields a single file for the
 * declared element, or null.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps a package of declarations in node_modules to the module whose code it declares.
 */
public interface TypeScriptDeclarationModulePathMapping {
  boolean isAvailable(@NotNull String moduleName, @NotNull NodeModuleUtil.NodeModuleStructure structure);

  /**
   * The element and the optional context are passed along with the module name, so an
   * implementation can choose a file for that particular element.
   */
  @Nullable
  VirtualFile getMappedModules(@NotNull String moduleName,
                               @NotNull NodeModuleUtil.NodeModuleStructure structure,
                               @NotNull JSQualifiedNamedElement element,
                               @Nullable PsiElement context);
}
