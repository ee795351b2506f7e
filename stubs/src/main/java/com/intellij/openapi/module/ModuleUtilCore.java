// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.module;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleUtilCore {
  @Nullable
  public static Module findModuleForPsiElement(@NotNull PsiElement element) {
    return null;
  }
}
