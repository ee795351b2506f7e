// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.jetbrains.annotations.NotNull;

public final class ScriptingLibraryUtil {
  private ScriptingLibraryUtil() {
  }

  public static void registerJSLibraryMappings(@NotNull Project project, @NotNull ScriptingLibraryMappings mappings) {
  }

  /**
   * A scope holding the given files and everything under the given folders.
   */
  @NotNull
  public static GlobalSearchScope getFilesAndDirectoriesScope(@NotNull Project project, @NotNull Collection<VirtualFile> files) {
    List<VirtualFile> roots = new ArrayList<>();
    for (VirtualFile file : files) {
      if (file != null) {
        roots.add(file);
      }
    }
    return new GlobalSearchScope(project) {
      @Override
      public boolean contains(@NotNull VirtualFile file) {
        for (VirtualFile root : roots) {
          if (root.equals(file) || root.isDirectory() && VfsUtilCore.isAncestor(root, file, false)) {
            return true;
          }
        }
        return false;
      }

      @Override
      public boolean isSearchInModuleContent(@NotNull Module aModule) {
        return true;
      }

      @Override
      public boolean isSearchInLibraries() {
        return true;
      }
    };
  }
}
