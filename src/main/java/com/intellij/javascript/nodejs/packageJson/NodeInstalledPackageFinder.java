/*
 * Finds an installed npm package by name in the node_modules directories visible from a starting
 * location. The constructor gathers those directories once, under a read action, in the order the
 * search utility reports them from the start location upward. findInstalledPackage then probes
 * them in that order and answers from the first one that holds a directory of that name. The list
 * is held for the object's life, so node_modules directories created or removed later are not
 * seen.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.SemVer;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds installed packages of the Node.js project.
 */
public class NodeInstalledPackageFinder {

  /**
   * Filled only in the constructor; it stays empty if the project was already disposed.
   */
  private final List<VirtualFile> myNodeModulesDirs;

  public NodeInstalledPackageFinder(final @NotNull Project project, final @NotNull VirtualFile initialLocation) {
    myNodeModulesDirs = new ArrayList<>();
    // collect all 'node_modules' directories from the initial location upwards
    ReadAction.run(() -> {
      if (project.isDisposed()) return;
      // The processor always returns true, so the walk continues and every reported directory is
      // kept.
      NodeModuleSearchUtil.processUpNodeModulesDirs(project, initialLocation, folder -> {
        myNodeModulesDirs.add(folder);
        return true;
      });
    });
  }

  /**
   * @return a version of the installed package if it is found, or {@code null} if the package is not installed.
   */
  public @Nullable InstalledPackageVersion findInstalledPackage(final @NotNull String packageName) {
    for (VirtualFile nodeModulesDir : myNodeModulesDirs) {
      // A relative path lets a scoped name such as "@scope/pkg" resolve to the nested directory.
      VirtualFile packageDir = nodeModulesDir.findFileByRelativePath(packageName);
      // The first existing directory ends the search even when its package.json is missing or its
      // version cannot be used; outer node_modules directories are not tried.
      if (packageDir != null && packageDir.isDirectory() && packageDir.isValid()) {
        final VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(packageDir);
        if (packageJson != null) {
          final PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
          final SemVer version = data.getVersion();
          // A version is reported only when the manifest names the same package; a directory "foo"
          // whose package.json says "bar" yields a result with a null version.
          if (version != null && packageName.equals(data.getName())) {
            return new InstalledPackageVersion(packageDir, packageJson, version);
          }
          else {
            return new InstalledPackageVersion(packageDir, packageJson, null);
          }
        }
        else {
          return new InstalledPackageVersion(packageDir, null, null);
        }
      }
    }
    return null;
  }
}
