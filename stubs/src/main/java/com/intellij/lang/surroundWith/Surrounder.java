// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.surroundWith;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps selected elements into a construct, such as parentheses.
 */
public interface Surrounder {
  String getTemplateDescription();

  boolean isApplicable(@NotNull PsiElement[] elements);

  @Nullable
  TextRange surroundElements(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement[] elements)
    throws IncorrectOperationException;
}
