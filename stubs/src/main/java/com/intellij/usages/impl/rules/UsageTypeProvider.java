// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usages.impl.rules;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface UsageTypeProvider {
  @Nullable
  UsageType getUsageType(PsiElement element);
}
