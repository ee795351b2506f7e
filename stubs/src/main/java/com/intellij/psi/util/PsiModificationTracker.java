// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;

/**
 * Counts the changes of a project's PSI.
 */
public interface PsiModificationTracker extends ModificationTracker {
  /**
   * A cached value dependency that stands for any PSI change.
   */
  Key<?> MODIFICATION_COUNT = Key.create("MODIFICATION_COUNT");

  final class SERVICE {
    private SERVICE() {
    }

    @NotNull
    public static PsiModificationTracker getInstance(@NotNull Project project) {
      return PsiManager.getInstance(project).getModificationTracker();
    }
  }
}
