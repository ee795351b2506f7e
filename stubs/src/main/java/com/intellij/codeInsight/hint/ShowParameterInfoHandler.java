// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Shows parameter info at the caret; there is no popup to show it in here.
 */
public class ShowParameterInfoHandler {
  /**
   * Empty, unlike the IDE's popup.
   */
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
  }
}
