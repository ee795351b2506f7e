package com.intellij.lang.javascript.psi.impl;

import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An SDK whose roots come from several collections (e.g. the libraries of a Flex SDK), which can
 * name the collection a file belongs to.
 */
public interface CompositeRootCollection {
  /**
   * The name of the collection that holds the file, shown in place of the SDK name; null when
   * the file is in none.
   */
  @Nullable
  String getName(@NotNull VirtualFile file);
}
