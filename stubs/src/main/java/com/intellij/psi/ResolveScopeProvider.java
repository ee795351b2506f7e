// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the scope that references from a file resolve in ({@code resolveScopeProvider}).
 */
public abstract class ResolveScopeProvider {
  @Nullable
  public abstract GlobalSearchScope getResolveScope(@NotNull VirtualFile file, @NotNull Project project);
}
