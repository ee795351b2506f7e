package com.intellij.lang.javascript.frameworks.systemjs;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a SystemJS configuration ({@code System.config({...})}) says about module names: the base
 * URL module paths start from, the directory of the configuration, and the map and paths entries.
 */
public interface SystemJSConfig {
  /**
   * The directory module paths start from, or null.
   */
  @Nullable
  VirtualFile getBaseURL();

  /**
   * The directory of the file that holds the configuration.
   */
  @Nullable
  VirtualFile rootDirectory();

  /**
   * The map and paths entries; an empty collection, not null, when there are none.
   */
  @NotNull
  Collection<SystemJSPathSubstitution> getMappings();
}
