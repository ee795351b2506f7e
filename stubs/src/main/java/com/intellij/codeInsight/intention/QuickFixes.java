// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.intention;

import com.intellij.codeInspection.IntentionAndQuickFixAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared fixes.
 */
public final class QuickFixes {
  /**
   * A fix that does nothing and is never available.
   */
  public static final IntentionAndQuickFixAction EMPTY_FIX = new IntentionAndQuickFixAction() {
    @Override
    @NotNull
    public String getName() {
      return "";
    }

    @Override
    @NotNull
    public String getFamilyName() {
      return "";
    }

    @Override
    public void applyFix(@NotNull Project project, PsiFile file, @Nullable Editor editor) {
    }

    @Override
    public boolean isAvailable(@NotNull Project project, @Nullable Editor editor, PsiFile file) {
      return false;
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }
  };

  private QuickFixes() {
  }
}
