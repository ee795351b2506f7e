/*
 * Decides which webpack generation a project uses, reporting it as one of four WebpackVersion
 * states. getWebpackVersion honours a test override first, then consults the dependency
 * declarations in the project's root package.json. It falls back to the installed
 * node_modules/webpack/package.json only when there is no root package.json or when the declared
 * range cannot be classified.
 */
package com.intellij.lang.javascript.frameworks.webpack;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependencies;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ThreeState;

import org.jetbrains.annotations.NotNull;

public class WebpackUtil {
  /**
   * Read only in unit test mode, where a non-null value short-circuits all detection.
   */
  public static final Key<WebpackVersion> FORCE_WEBPACK_VERSION_IN_TEST_KEY = Key.create("JavaScript.Webpack.Version.For.Tests");
  /**
   * Used both as the dependency key in package.json and as the directory name under node_modules.
   */
  private static final String WEBPACK = "webpack";

  /**
   * LIKE2 covers majors 2 and 3, LIKE4 majors 4 and above. UNKNOWN marks a declared range that
   * cannot be classified, and NO means webpack is absent or detection does not apply.
   */
  public enum WebpackVersion {
    LIKE2,
    LIKE4,
    UNKNOWN,
    NO
  }

  @NotNull
  public static WebpackVersion getWebpackVersion(final Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      final WebpackVersion version = project.getUserData(FORCE_WEBPACK_VERSION_IN_TEST_KEY);
      if (version != null) return version;
    }

    final VirtualFile projectBaseDir = project.getBaseDir();
    if (project.isDefault() || projectBaseDir == null || project.isDisposed()) {
      return WebpackVersion.NO; // do not apply
    }

    final VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(projectBaseDir);
    if (packageJson != null) {
      final WebpackVersion webpackVersion = checkInPackageJsonVersion(project, packageJson);
      // Both a NO from package.json (for example, webpack not listed) and LIKE2 or LIKE4 are
      // returned as is; only UNKNOWN falls through to node_modules.
      if (!WebpackVersion.UNKNOWN.equals(webpackVersion)) {
        return webpackVersion;
      }
    }

    return getWebpackVersionFromNodeModules(projectBaseDir);
  }

  private static WebpackVersion getWebpackVersionFromNodeModules(@NotNull final VirtualFile folder) {
    VirtualFile webpackPackageJson = VfsUtil.findRelativeFile(folder, "node_modules", WEBPACK, "package.json");
    if (webpackPackageJson != null) {
      PackageJsonData packageJsonData = PackageJsonUtil.getOrCreateData(webpackPackageJson);
      if (packageJsonData.getVersion() != null) {
        // Installed major 5 gives LIKE4, major 3 gives LIKE2, and major 1 or a missing version
        // gives NO.
        if (packageJsonData.getVersion().getMajor() >= 4) {
          return WebpackVersion.LIKE4;
        }
        else if (packageJsonData.getVersion().getMajor() >= 2) {
          return WebpackVersion.LIKE2;
        }
      }
    }

    return WebpackVersion.NO;
  }

  private static WebpackVersion checkInPackageJsonVersion(final Project project, final VirtualFile packageJsonFile) {
    final PackageJsonDependencies dependencies = PackageJsonDependencies.getOrCreate(project, packageJsonFile);
    if (dependencies == null) return WebpackVersion.NO;
    String webpackVersion = dependencies.getDependencies().get(WEBPACK);
    // Regular dependencies take precedence; devDependencies are consulted only when webpack is not
    // listed in them.
    if (webpackVersion == null) webpackVersion = dependencies.getDevDependencies().get(WEBPACK);
    if (webpackVersion != null) {
      // The ≥4 test is made first, so a range answering YES there never reaches the ≥2 test, and
      // an UNSURE answer at either step gives UNKNOWN rather than guessing.
      final ThreeState isLikeWebPack4 = PackageJsonUtil.isVersionGreaterOrEqualMajor(webpackVersion, 4);
      if (ThreeState.YES.equals(isLikeWebPack4)) {
        return WebpackVersion.LIKE4;
      }
      else if (ThreeState.UNSURE.equals(isLikeWebPack4)) {
        return WebpackVersion.UNKNOWN;
      }
      final ThreeState isLikeWebPack2 = PackageJsonUtil.isVersionGreaterOrEqualMajor(webpackVersion, 2);
      if (ThreeState.YES.equals(isLikeWebPack2)) {
        return WebpackVersion.LIKE2;
      }
      else if (ThreeState.UNSURE.equals(isLikeWebPack2)) {
        return WebpackVersion.UNKNOWN;
      }
    }
    return WebpackVersion.NO;
  }
}
