// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.usages;

import com.intellij.psi.PsiElement;

public interface PsiElementUsageTarget extends UsageTarget {
  PsiElement getElement();
}
