package com.intellij.lang.typescript.tsconfig;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Which files a configuration includes by itself (through its files, include and exclude lists),
 * before the files they import are added.
 */
public interface TypeScriptFileInclude {
  /**
   * All the files the configuration includes by itself.
   */
  @NotNull
  Set<VirtualFile> getRootFiles(@NotNull Project project);

  /**
   * Whether the file matches the files, include and exclude rules by itself, without building the
   * whole root set.
   */
  boolean accept(@NotNull VirtualFile file);
}
