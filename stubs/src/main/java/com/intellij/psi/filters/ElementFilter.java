// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.filters;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface ElementFilter {
  boolean isAcceptable(Object element, @Nullable PsiElement context);

  boolean isClassAcceptable(Class hintClass);
}
