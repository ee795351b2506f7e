// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Annotates the elements of a file one at a time, as the host walks its tree ({@code annotator}).
 */
public interface Annotator {
  void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder);
}
