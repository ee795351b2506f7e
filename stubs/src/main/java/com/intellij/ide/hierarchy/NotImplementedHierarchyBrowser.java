// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.hierarchy;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public final class NotImplementedHierarchyBrowser implements HierarchyBrowser {
  public NotImplementedHierarchyBrowser(@NotNull PsiElement element) {
  }
}
