// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find.findUsages;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the find usages handler of the elements it can search for.
 */
public abstract class FindUsagesHandlerFactory {
  public abstract boolean canFindUsages(@NotNull PsiElement element);

  @Nullable
  public abstract FindUsagesHandler createFindUsagesHandler(@NotNull PsiElement element, boolean forHighlightUsages);
}
