// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.emmet.filters;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * The Emmet filter that expands BEM class names (block__element_modifier).
 */
public class BemEmmetFilter {
  public boolean isMyContext(@NotNull PsiElement context) {
    return true;
  }

  @NotNull
  public String getClassAttributeName() {
    return "class";
  }
}
