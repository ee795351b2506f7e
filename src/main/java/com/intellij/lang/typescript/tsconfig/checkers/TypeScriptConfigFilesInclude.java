/*
 * Accepts only files in the config's explicit file list, plus files under type roots or selected
 * types directories. No exclude check applies to either kind. Equality adds the file list to the
 * settings the base class compares.
 */
package com.intellij.lang.typescript.tsconfig.checkers;

import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptConfigFilesInclude extends TypeScriptConfigIncludeBase {

  @NotNull
  private final Collection<VirtualFile> myFiles;

  public TypeScriptConfigFilesInclude(@NotNull TypeScriptConfig config) {
    super(config);
    myFiles = config.getFileList();
  }

  @Override
  public boolean accept(@NotNull VirtualFile file) {
    // Listed files are never checked against the exclude pattern; membership is tested against the
    // collection read once in the constructor.
    return isFromFilesList(file) || isIncludeTypesFile(file);
  }

  @Override
  public boolean isFromFilesList(@NotNull VirtualFile file) {
    return myFiles.contains(file);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    TypeScriptConfigFilesInclude checker = (TypeScriptConfigFilesInclude)o;

    // Two checkers built from configs with the same settings but different file lists must not be
    // equal, since they accept different files.
    if (!myFiles.equals(checker.myFiles)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // Uses the same 31 multiplier on top of the base hash, so objects that are equal also hash
    // equally.
    result = 31 * result + myFiles.hashCode();
    return result;
  }
}
