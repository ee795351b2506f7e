// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl.focusMode;

import com.intellij.openapi.util.Segment;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Gives the ranges of a file that focus mode treats as units.
 */
public interface FocusModeProvider {
  @NotNull
  List<? extends Segment> calcFocusZones(@NotNull PsiFile file);
}
