// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.rename.naming;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public interface AutomaticRenamerFactory {
  boolean isApplicable(@NotNull PsiElement element);

  @Nls
  @Nullable
  String getOptionName();

  boolean isEnabled();

  void setEnabled(boolean enabled);

  @NotNull
  AutomaticRenamer createRenamer(PsiElement element, String newName, Collection<UsageInfo> usages);
}
