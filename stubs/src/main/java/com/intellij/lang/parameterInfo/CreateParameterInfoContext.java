// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * The context of showing parameter info for the first time.
 */
public interface CreateParameterInfoContext extends ParameterInfoContext {
  Object[] getItemsToShow();

  void setItemsToShow(Object[] items);

  void showHint(@NotNull PsiElement element, int offset, @NotNull ParameterInfoHandler handler);

  int getParameterListStart();
}
