// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives a file another language than its file type's one ({@code lang.substitutor}).
 */
public abstract class LanguageSubstitutor {
  @Nullable
  public abstract Language getLanguage(@NotNull VirtualFile file, @NotNull Project project);
}
