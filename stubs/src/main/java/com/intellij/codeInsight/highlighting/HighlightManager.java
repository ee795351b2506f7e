// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * Highlights ranges in editors; there are no editors to draw in here, so no highlighters are made.
 */
public class HighlightManager {
  private static final HighlightManager ourInstance = new HighlightManager();

  @NotNull
  public static HighlightManager getInstance(@NotNull Project project) {
    return ourInstance;
  }

  public void addOccurrenceHighlights(@NotNull Editor editor,
                                      @NotNull PsiElement[] elements,
                                      @Nullable TextAttributes attributes,
                                      boolean hideByTextChange,
                                      @Nullable Collection<? super RangeHighlighter> outHighlighters) {
  }

  public boolean removeSegmentHighlighter(@NotNull Editor editor, @NotNull RangeHighlighter highlighter) {
    return false;
  }
}
