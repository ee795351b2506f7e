// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide;

import com.intellij.psi.PsiDirectory;

import org.jetbrains.annotations.NotNull;

public interface IdeView {
  @NotNull
  PsiDirectory[] getDirectories();
}
