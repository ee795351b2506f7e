/*
 * Supplies fixed resolution settings for a file that has no configuration: node strategy, no
 * rootDirs, baseUrl or path mappings, and symlinks not preserved. The file itself never affects
 * the settings; it only gives each context its identity.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The resolution settings of a file without a tsconfig.json: node module resolution and nothing
 * else. Contexts are told apart by the file they were made for.
 */
public class TypeScriptImportSimpleResolveContextImpl implements TypeScriptImportResolveContext {
  @NotNull private final VirtualFile myFile;

  public TypeScriptImportSimpleResolveContextImpl(@NotNull VirtualFile file) {
    myFile = file;
  }

  @NotNull
  @Override
  public Collection<VirtualFile> rootDirs() {
    return Collections.emptyList();
  }

  @Override
  public boolean preserveSymlinks() {
    return false;
  }

  @Nullable
  @Override
  public VirtualFile baseUrl() {
    return null;
  }

  @NotNull
  @Override
  public Collection<JSModulePathSubstitution> pathsMappings() {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public TypeScriptConfig.ModuleResolution moduleResolution() {
    return TypeScriptConfig.ModuleResolution.NODE;
  }

  @Override
  public boolean equals(Object o) {
    // Equality follows the file alone, even though every instance returns identical settings, so
    // contexts made for two different files never compare equal.
    return this == o || o instanceof TypeScriptImportSimpleResolveContextImpl && myFile.equals(((TypeScriptImportSimpleResolveContextImpl)o).myFile);
  }

  @Override
  public int hashCode() {
    return myFile.hashCode();
  }
}
