// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Starts renaming an element. The rename dialog needs a running IDE, so nothing happens here.
 */
public class PsiElementRenameHandler {
  public static void invoke(@NotNull PsiElement element, @NotNull Project project, @Nullable PsiElement nameSuggestionContext, @Nullable Editor editor) {
  }

  public static void rename(@NotNull PsiElement element,
                            @NotNull Project project,
                            @Nullable PsiElement nameSuggestionContext,
                            @Nullable Editor editor,
                            @Nullable String defaultName) {
  }
}
