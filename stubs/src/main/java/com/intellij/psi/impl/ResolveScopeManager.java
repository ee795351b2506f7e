// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import org.jetbrains.annotations.NotNull;

/**
 * Gives the scopes that elements resolve and are used in: the whole project and its libraries.
 */
public class ResolveScopeManager {
  private final Project myProject;

  protected ResolveScopeManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static ResolveScopeManager getInstance(@NotNull Project project) {
    // A new manager on each call; the IDE returns one shared service per project.
    return new ResolveScopeManager(project);
  }

  @NotNull
  public GlobalSearchScope getResolveScope(@NotNull PsiElement element) {
    return GlobalSearchScope.allScope(myProject);
  }

  @NotNull
  public GlobalSearchScope getDefaultResolveScope(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
    return GlobalSearchScope.allScope(myProject);
  }

  @NotNull
  public SearchScope getUseScope(@NotNull PsiElement element) {
    return GlobalSearchScope.allScope(myProject);
  }

  @NotNull
  public static GlobalSearchScope getElementResolveScope(@NotNull PsiElement element) {
    return getInstance(element.getProject()).getResolveScope(element);
  }

  @NotNull
  public static SearchScope getElementUseScope(@NotNull PsiElement element) {
    return getInstance(element.getProject()).getUseScope(element);
  }
}
