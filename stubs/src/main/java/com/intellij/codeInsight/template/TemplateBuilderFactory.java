// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Makes template builders.
 */
public class TemplateBuilderFactory {
  private static final TemplateBuilderFactory ourInstance = new TemplateBuilderFactory();

  @NotNull
  public static TemplateBuilderFactory getInstance() {
    return ourInstance;
  }

  @NotNull
  public TemplateBuilder createTemplateBuilder(@NotNull PsiElement element) {
    return new TemplateBuilderImpl(element);
  }
}
