// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * The value an expression gives a template variable.
 */
public interface Result {
  boolean equalsToText(@NotNull String text, @NotNull PsiElement context);

  @Override
  String toString();
}
