/*
 * Holds the result of resolving a module: its source root, its main file and its ModuleType. The
 * one-argument constructor serves single-file modules by using the same file as both root and main
 * file.
 */
package com.intellij.javascript.nodejs;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public class ResolvedModuleInfo {

  private final VirtualFile myModuleSourceRoot;
  private final VirtualFile myModuleMainFile;
  private final ModuleType myType;

  public ResolvedModuleInfo(@NotNull VirtualFile moduleSingleFile, @NotNull ModuleType type) {
    this(moduleSingleFile, moduleSingleFile, type);
  }

  public ResolvedModuleInfo(@NotNull VirtualFile moduleSourceRoot, @NotNull VirtualFile moduleMainFile, @NotNull ModuleType type) {
    myModuleSourceRoot = moduleSourceRoot;
    myModuleMainFile = moduleMainFile;
    myType = type;
  }

  /**
   * May be same as main file in case of a single-file module
   */
  @NotNull
  public VirtualFile getModuleSourceRoot() {
    return myModuleSourceRoot;
  }

  @NotNull
  public VirtualFile getModuleMainFile() {
    return myModuleMainFile;
  }

  @NotNull
  public String getName() {
    // A directory root gives its own name, e.g. "lodash"; a file root drops the extension, so
    // "util.js" gives "util".
    return myModuleSourceRoot.isDirectory() ? myModuleSourceRoot.getName() : myModuleSourceRoot.getNameWithoutExtension();
  }

  @NotNull
  public ModuleType getType() {
    return myType;
  }
}
