// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the highlighting of open files; restarting it makes it highlight again. Nothing is running here.
 */
public class DaemonCodeAnalyzer {
  private static final DaemonCodeAnalyzer ourInstance = new DaemonCodeAnalyzer();

  /**
   * The project is ignored here; the IDE keeps one instance per project.
   */
  public static DaemonCodeAnalyzer getInstance(@NotNull Project project) {
    return ourInstance;
  }

  public void restart() {
  }

  public void restart(@NotNull PsiFile file) {
  }
}
