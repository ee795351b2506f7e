// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ThreeState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlatformPackageUtil {
  private PlatformPackageUtil() {
  }

  /**
   * Finding or creating package directories needs the project's source roots: nothing is found here.
   */
  @Nullable
  public static PsiDirectory findOrCreateDirectoryForPackage(@NotNull Project project,
                                                            @Nullable Module module,
                                                            @NotNull GlobalSearchScope scope,
                                                            @NotNull String packageName,
                                                            @Nullable PsiDirectory baseDir,
                                                            boolean askUserToCreate,
                                                            @Nullable ThreeState chooseFlag) {
    return null;
  }
}
