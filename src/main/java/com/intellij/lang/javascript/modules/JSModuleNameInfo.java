package com.intellij.lang.javascript.modules;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * A way to name a module file from an import place: the path found for it (relative, from a root,
 * through a path mapping or a node_modules package) and the module name written into the import,
 * which is that path with the implicit extension dropped.
 */
public interface JSModuleNameInfo {
  /**
   * The name to write into an import or require call, e.g. "./utils" for "./utils.js".
   */
  @NotNull
  String getModuleName();

  /**
   * The module name as written into an import or export statement: quoted in the quote style of
   * the import place, e.g. "./utils" (with the quotes) for "./utils.js".
   */
  @NotNull
  String getPath();

  /**
   * The file or directory the path points to; for a package or an index file it is the directory.
   */
  @NotNull
  VirtualFile getModuleFileOrDirectory();

  /**
   * The module file the name resolves to.
   */
  @NotNull
  VirtualFile getResolvedFile();

  /**
   * False when no usable name could be built (an empty name).
   */
  boolean isValid();
}
