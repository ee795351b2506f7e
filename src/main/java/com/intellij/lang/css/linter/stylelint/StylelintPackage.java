/*
 * Resolves a configured Stylelint npm package directory into the CLI script to run and the version
 * string read from its package.json. fromNodePackage checks the path, the directory, package.json
 * and the CLI file in that order, and throws at the first missing piece. A returned instance
 * therefore always holds an existing CLI file that is not a directory. Instances are immutable and
 * are built only through that factory.
 */
package com.intellij.lang.css.linter.stylelint;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.linter.JSLinterNpmPackageDoesNotExistsException;
import com.intellij.lang.javascript.linter.JSLinterUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.text.SemVer;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StylelintPackage {
  /**
   * Reported as the version when package.json carries no parsed version, so getVersionStr never
   * returns null.
   */
  private static final String UNDEFINED_VERSION = "<unknown>";
  private final VirtualFile myCli;
  private final String myVersion;

  private StylelintPackage(@NotNull VirtualFile cli, @NotNull String version) {
    myCli = cli;
    myVersion = version;
  }

  @NotNull
  public static StylelintPackage fromNodePackage(@NotNull Project project, @NotNull NodePackage pkg,
                                                 boolean refresh, @Nullable VirtualFile contextFile) throws IOException {
    String path = pkg.getSystemIndependentPath();
    // An empty path means no package was chosen, and it is reported as a missing package rather
    // than as a plain IO failure.
    if (StringUtil.isEmpty(path)) {
      throw new JSLinterNpmPackageDoesNotExistsException(JSLinterUtil.createLinterPackageError(project, path, "Stylelint", contextFile));
    }
    VirtualFile packageDir = LocalFileSystem.getInstance().findFileByPath(path);
    // The configured path may be absent from disk or may name a plain file; both cases raise the
    // same missing-package error.
    if (packageDir == null || !packageDir.isValid() || !packageDir.isDirectory()) {
      throw new JSLinterNpmPackageDoesNotExistsException(JSLinterUtil.createLinterPackageError(project, path, "Stylelint", contextFile));
    }
    VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(packageDir);
    if (packageJson == null) {
      // A directory without package.json is rejected with a plain IOException rather than the
      // missing-package exception.
      throw new IOException("Please specify Stylelint package correctly: \".../package.json\" file not found");
    }
    PackageJsonData packageJsonData = PackageJsonUtil.getOrCreateData(packageJson, refresh);
    SemVer version = packageJsonData.getVersion();
    String packageVersion = version != null ? version.getRawVersion() : UNDEFINED_VERSION;
    // Uses the package's own bin entry for "stylelint" when package.json declares one, otherwise
    // falls back to dist/cli.js, built with the platform separator.
    String binPath = ObjectUtils.notNull(packageJsonData.getBinPath(StylelintUtil.PACKAGE_NAME), "dist" + File.separator + "cli.js");

    // The bin path is resolved relative to the package directory, not to the project.
    VirtualFile cli = packageDir.findFileByRelativePath(binPath);

    if (cli == null || !cli.isValid() || cli.isDirectory()) {
      throw new IOException("Please specify Stylelint package correctly: \".../" + binPath + "\" file not found");
    }
    return new StylelintPackage(cli, packageVersion);
  }

  @NotNull
  public VirtualFile getCli() {
    return myCli;
  }

  @NotNull
  public String getVersionStr() {
    return myVersion;
  }
}
