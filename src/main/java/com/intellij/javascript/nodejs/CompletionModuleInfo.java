/*
 * Holds one module candidate's name, its optional file or directory and its module type, and turns
 * that location into a display path. getPresentablePath builds on getAbsolutePath, and both return
 * null when no file is set.
 */
package com.intellij.javascript.nodejs;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompletionModuleInfo {

  private final String myName;
  private final VirtualFile myVirtualFile;
  private final ModuleType myType;

  public CompletionModuleInfo(@NotNull String name, @Nullable VirtualFile fileOrDir, @NotNull ModuleType type) {
    myName = name;
    myVirtualFile = fileOrDir;
    myType = type;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  /**
   * File or directory, or <code>null</code>
   */
  @Nullable
  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  @NotNull
  public ModuleType getType() {
    return myType;
  }

  @Nullable
  public String getAbsolutePath() {
    if (myVirtualFile == null) {
      return null;
    }
    return myVirtualFile.getPath();
  }

  @Nullable
  public String getPresentablePath(@Nullable VirtualFile requester) {
    String path = getAbsolutePath();
    if (path == null) {
      return null;
    }
    String systemDependentAbsolutePath = FileUtil.toSystemDependentName(path);
    // GLOBAL_FOLDER modules and calls without a requester keep the absolute system-dependent path.
    // Otherwise the path is made relative to the requester's directory, e.g. module
    // /p/node_modules/a with requester /p/src/x.js gives ../node_modules/a. A requester with no
    // parent also falls back to the absolute path.
    if (requester != null && myType != ModuleType.GLOBAL_FOLDER) {
      VirtualFile parent = requester.getParent();
      if (parent != null) {
        String systemDependentDirPath = FileUtil.toSystemDependentName(parent.getPath());
        return FileUtil.getRelativePath(systemDependentDirPath, systemDependentAbsolutePath, File.separatorChar);
      }
    }
    return systemDependentAbsolutePath;
  }

}
