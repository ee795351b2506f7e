// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HectorComponentPanelsProvider {
  @Nullable
  HectorComponentPanel createConfigurable(@NotNull PsiFile file);
}
