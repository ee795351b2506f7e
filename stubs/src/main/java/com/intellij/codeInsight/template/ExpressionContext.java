// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

/**
 * Where an expression of a template is computed: the editor and the offsets of the template and of the variable.
 */
public interface ExpressionContext {
  Project getProject();

  @Nullable
  Editor getEditor();

  int getStartOffset();

  int getTemplateStartOffset();

  int getTemplateEndOffset();

  /**
   * The element of the file at the start offset of the variable.
   */
  @Nullable
  PsiElement getPsiElementAtStartOffset();
}
