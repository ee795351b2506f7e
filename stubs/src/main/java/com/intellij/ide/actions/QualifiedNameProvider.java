// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the qualified name that Copy Reference puts on the clipboard, and finds and inserts the element of a pasted one
 * ({@code qualifiedNameProvider}).
 */
public interface QualifiedNameProvider {
  /**
   * The element whose name is copied in place of the one at the caret; null to copy that one.
   */
  @Nullable
  PsiElement adjustElementToCopy(@NotNull PsiElement element);

  @Nullable
  String getQualifiedName(@NotNull PsiElement element);

  @Nullable
  PsiElement qualifiedNameToElement(@NotNull String fqn, @NotNull Project project);

  void insertQualifiedName(@NotNull String fqn, @NotNull PsiElement element, @NotNull Editor editor, @NotNull Project project);
}
