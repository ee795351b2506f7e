// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.hierarchy;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HierarchyProvider {
  @Nullable
  PsiElement getTarget(@NotNull DataContext dataContext);

  @NotNull
  HierarchyBrowser createHierarchyBrowser(@NotNull PsiElement target);

  void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser);
}
