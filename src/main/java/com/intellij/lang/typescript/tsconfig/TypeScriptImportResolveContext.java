package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings module resolution depends on: the rootDirs, the baseUrl with its path mappings,
 * the resolution strategy and whether symlinks are kept. Equal contexts resolve alike, so
 * resolvers can be shared between them.
 */
public interface TypeScriptImportResolveContext {
  @NotNull
  Collection<VirtualFile> rootDirs();

  boolean preserveSymlinks();

  /**
   * Null when no baseUrl applies, as for a file without a configuration.
   */
  @Nullable
  VirtualFile baseUrl();

  @NotNull
  Collection<JSModulePathSubstitution> pathsMappings();

  /**
   * Never null. A file without a configuration uses NODE.
   */
  @NotNull
  TypeScriptConfig.ModuleResolution moduleResolution();
}
