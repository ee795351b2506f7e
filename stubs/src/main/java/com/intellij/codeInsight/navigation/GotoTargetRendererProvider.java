// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.navigation;

import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the renderer of targets in the list of navigation targets (null: another provider's or the default one).
 */
public interface GotoTargetRendererProvider {
  @Nullable
  PsiElementListCellRenderer getRenderer(@NotNull PsiElement element, @NotNull GotoTargetHandler.GotoData gotoData);
}
