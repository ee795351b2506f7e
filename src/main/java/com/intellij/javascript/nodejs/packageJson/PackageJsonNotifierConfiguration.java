/*
 * Contract for locating package.json files and for deciding whether a file is essential or counts
 * as an npm package.json.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;

public interface PackageJsonNotifierConfiguration {

  @NotNull Promise<List<VirtualFile>> detectPackageJsonFiles();

  boolean isEssential(@NotNull VirtualFile packageJson);

  /**
   * By default, every package.json is treated as an npm one.
   */
  default boolean isNpmPackageJson(@NotNull VirtualFile packageJson) {
    return true;
  }
}
