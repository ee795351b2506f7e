// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pops up completion or parameter info by itself while typing. There are no popups here.
 */
public class AutoPopupController {
  private static final AutoPopupController ourInstance = new AutoPopupController();

  @NotNull
  public static AutoPopupController getInstance(@NotNull Project project) {
    return ourInstance;
  }

  public void autoPopupMemberLookup(@NotNull Editor editor, @Nullable Condition<? super PsiFile> condition) {
  }

  public void autoPopupParameterInfo(@NotNull Editor editor, @Nullable PsiElement highlightedMethod) {
  }

  public void scheduleAutoPopup(@NotNull Editor editor) {
  }
}
