// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.dupLocator.util;

import com.intellij.psi.PsiElement;

public interface NodeFilter {
  boolean accepts(PsiElement element);
}
