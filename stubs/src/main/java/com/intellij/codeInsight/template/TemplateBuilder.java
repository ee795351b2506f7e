// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Builds a template over the text of an element, with some of its parts made variables.
 */
public interface TemplateBuilder {
  void replaceElement(@NotNull PsiElement element, @NotNull Expression expression);

  void replaceElement(@NotNull PsiElement element, @NotNull String varName, @NotNull Expression expression, boolean alwaysStopAt);

  /**
   * Builds the template over the element's text and starts it in the editor.
   */
  void run(@NotNull Editor editor, boolean inline);
}
