package com.intellij.lang.javascript.flow.flowconfig;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p> Interface for .flowconfig
 */

public interface FlowJSConfig {
  /**
   * Section names of the config file; each one appears in the file as "[name]" on its own line.
   */
  String INCLUDE = "include";
  String IGNORE = "ignore";
  String OPTIONS = "options";
  String LIBS = "libs";
  String VERSION = "version";
  String NAME = ".flowconfig";

  /**
   * Checks if file is included by the config:
   * <ul>
   * <ol>File is included if it is a descendant of 'config.directory'</ol>
   * <ol>or File satisfies one of the patterns from the 'include' of the config file</ol>
   * </ul>
   *
   * @param file virtual file for checking
   * @return true if file is included by the config
   */
  boolean isFileIncluded(@NotNull VirtualFile file);

  /**
   * Checks if file is ignored by the config:
   * <ul>
   * <ol> if File satisfies one of the patterns from the 'ingore' of the config file, it will be ignored</ol>
   * </ul>
   *
   * @param file virtual file for checking
   * @return true if the file is ignored
   */
  boolean isFileIgnored(@NotNull VirtualFile file);

  /**
   * True when the config was loaded as the project's config; the implementation then resolves
   * modules in project scope instead of library scope.
   */
  boolean isProjectConfig();

  @Nullable
  FlowModuleMapping getMapping();

  /**
   * Returns the files whose reduced name equals the given module name; the collection is empty
   * when no mapping applies.
   */
  @NotNull
  Collection<VirtualFile> resolveModule(@NotNull Project project, @NotNull String unquotedName);

  @NotNull
  VirtualFile getConfigDirectory();

}
