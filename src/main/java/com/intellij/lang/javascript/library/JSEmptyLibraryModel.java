/*
 * Models a predefined library that holds no files. The constructor passes empty file and name
 * arrays, the predefined level and a true flag. The source-file and global-definition queries
 * contribute nothing.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Model for pseudo libraries which do not have any true files.
 */
public class JSEmptyLibraryModel extends ScriptingLibraryModel {

  public JSEmptyLibraryModel(@NotNull String name) {
    super(name, VirtualFile.EMPTY_ARRAY, VirtualFile.EMPTY_ARRAY, ArrayUtilRt.EMPTY_STRING_ARRAY, LibraryLevel.PREDEFINED, true);
  }

  @Override
  public @NotNull Set<VirtualFile> getSourceFiles() {
    // Returns an immutable empty set rather than relying on the superclass.
    return Collections.emptySet();
  }

  @Override
  public void collectFilesWithGlobalDefinitions(@NotNull Collection<VirtualFile> result) {
    // nothing to add
  }
}
