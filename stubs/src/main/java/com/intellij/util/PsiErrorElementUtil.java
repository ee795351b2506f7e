// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;

public final class PsiErrorElementUtil {
  private PsiErrorElementUtil() {
  }

  /**
   * Whether the syntax tree of the file has error elements.
   */
  public static boolean hasErrors(@NotNull Project project, @NotNull VirtualFile virtualFile) {
    PsiFile file = PsiManager.getInstance(project).findFile(virtualFile);
    return file != null && PsiTreeUtil.hasErrorElements(file);
  }
}
