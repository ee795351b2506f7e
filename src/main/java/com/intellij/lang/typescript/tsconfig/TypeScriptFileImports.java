package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The files of a compilation and the edges between them: where the import graph starts and which
 * files each file imports.
 */
public interface TypeScriptFileImports {
  /**
   * The files the graph starts from.
   */
  @NotNull
  Set<VirtualFile> getRootFiles();

  /**
   * The files the file refers to (imports, re-exports, references), as far as they resolve.
   */
  @NotNull
  Set<VirtualFile> getOutFiles(@NotNull VirtualFile file);

  /**
   * Whether the file is one of the roots by the include rules, without following imports.
   */
  boolean includesInPattern(@NotNull VirtualFile file);

  /**
   * The file a module name used in the context file refers to, or null.
   */
  @Nullable
  VirtualFile resolveFile(@NotNull String moduleName, @NotNull VirtualFile contextFile);
}
