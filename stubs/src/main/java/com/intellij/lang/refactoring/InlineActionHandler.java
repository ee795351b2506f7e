// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.refactoring;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

/**
 * Inlines elements of a language ({@code inlineActionHandler}).
 */
public abstract class InlineActionHandler {
  public abstract boolean isEnabledForLanguage(Language l);

  public abstract boolean canInlineElement(PsiElement element);

  public abstract void inlineElement(Project project, Editor editor, PsiElement element);
}
