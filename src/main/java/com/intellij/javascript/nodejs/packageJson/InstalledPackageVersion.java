package com.intellij.javascript.nodejs.packageJson;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Result of looking up an installed package: the directory is always known, while package.json and
 * version may each be missing.
 */
public class InstalledPackageVersion {

  private final VirtualFile myPackageDir;
  private final VirtualFile myPackageJson;
  private final SemVer myVersion;

  /**
   * @param packageJson {@code null} if the package.json cannot be found
   * @param version {@code null} if the version is unknown
   */
  public InstalledPackageVersion(@NotNull VirtualFile packageDir, @Nullable VirtualFile packageJson, @Nullable SemVer version) {
    myPackageDir = packageDir;
    myPackageJson = packageJson;
    myVersion = version;
  }

  /**
   * The package directory inside a 'node_modules' directory.
   */
  public @NotNull VirtualFile getPackageDir() {
    return myPackageDir;
  }

  /**
   * The `package.json` file of the installed package.
   */
  public @Nullable VirtualFile getPackageJson() {
    return myPackageJson;
  }

  /**
   * The `version` field of the installed package.
   */
  public @Nullable SemVer getVersion() {
    return myVersion;
  }
}
