/*
 * Accepts a file when it lies strictly below the config directory and does not match the exclude
 * pattern, or when it lies under a type root or a selected types directory.
 */
package com.intellij.lang.typescript.tsconfig.checkers;

import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptConfigDirectoryInclude extends TypeScriptConfigIncludeBase {

  public TypeScriptConfigDirectoryInclude(@NotNull TypeScriptConfig config) {
    super(config);
  }

  @Override
  public boolean accept(@NotNull VirtualFile file) {
    // Because && binds tighter than ||, types files are accepted even when the exclude pattern
    // matches them.
    return isDirectAcceptFile(file) && !isExcludedFile(file) || isIncludeTypesFile(file);
  }

  public boolean isDirectAcceptFile(@NotNull VirtualFile file) {
    return VfsUtilCore.isAncestor(myConfigDirectory, file, true);
  }
}
