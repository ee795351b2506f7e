/*
 * Collects the package.json files that sit directly inside module content roots and judges a
 * single package.json by the same rule. detectPackageJsonFiles reads the module model under a read
 * action and hands back an already resolved promise. isEssential accepts a file only when its
 * parent directory is itself a content root.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public class DefaultPackageJsonNotifierConfiguration implements PackageJsonNotifierConfiguration {

  private final Project myProject;
  private final ProjectFileIndex myFileIndex;

  public DefaultPackageJsonNotifierConfiguration(final @NotNull Project project, final @NotNull ProjectFileIndex fileIndex) {
    myProject = project;
    myFileIndex = fileIndex;
  }

  @Override
  public @NotNull Promise<List<VirtualFile>> detectPackageJsonFiles() {
    final List<VirtualFile> packageJsonFiles = new ArrayList<>();
    // The module model is read under a read action. For a disposed project nothing is added, and
    // the promise resolves to an empty list.
    ReadAction.run(() -> {
      if (!myProject.isDisposed()) {
        for (Module m : ModuleManager.getInstance(myProject).getModules()) {
          for (VirtualFile contentRoot : ModuleRootManager.getInstance(m).getContentRoots()) {
            // Only a package.json directly inside the content root is picked up; nested ones in
            // subdirectories are not.
            final VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(contentRoot);
            if (packageJson != null) {
              packageJsonFiles.add(packageJson);
            }
          }
        }
      }
    });
    return Promises.resolvedPromise(packageJsonFiles);
  }

  @Override
  public boolean isEssential(@NotNull VirtualFile packageJson) {
    final VirtualFile dir = packageJson.getParent();
    // A file without a parent cannot lie inside a content root directory.
    if (dir == null) {
      return false;
    }
    // For example, /proj/package.json with content root /proj gives true, while
    // /proj/sub/package.json resolves to root /proj, which differs from /proj/sub, so the result
    // is false.
    final VirtualFile contentRoot = myFileIndex.getContentRootForFile(dir, false);
    return dir.equals(contentRoot);
  }
}
