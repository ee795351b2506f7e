// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import org.jetbrains.annotations.NotNull;

public final class GlobalSearchScopesCore {
  private GlobalSearchScopesCore() {
  }

  @NotNull
  public static GlobalSearchScope directoryScope(@NotNull PsiDirectory directory, boolean withSubdirectories) {
    return directoryScope(directory.getProject(), directory.getVirtualFile(), withSubdirectories);
  }

  /**
   * The files directly in the directory, or with subdirectories anywhere below it.
   */
  @NotNull
  public static GlobalSearchScope directoryScope(@NotNull Project project, @NotNull VirtualFile directory, boolean withSubdirectories) {
    return new GlobalSearchScope(project) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        VirtualFile parent = file.getParent();
        if (!withSubdirectories) return directory.equals(parent);
        for (; parent != null; parent = parent.getParent()) {
          if (directory.equals(parent)) return true;
        }
        return false;
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return true;
      }

      @Override
      public boolean isSearchInLibraries() {
        return false;
      }

      @NotNull
      @Override
      public String getDisplayName() {
        return "Directory '" + directory.getName() + "'";
      }
    };
  }
}
