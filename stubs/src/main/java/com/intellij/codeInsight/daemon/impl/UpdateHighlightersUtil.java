// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * Puts highlighting into open editors. There are no editors here, so nothing is put.
 */
public final class UpdateHighlightersUtil {
  private UpdateHighlightersUtil() {
  }

  /**
   * This stub ignores all arguments, unlike IntelliJ, which replaces this group's highlighters in
   * the range with these.
   */
  public static void setHighlightersToEditor(@NotNull Project project,
                                             @NotNull Document document,
                                             int startOffset,
                                             int endOffset,
                                             @NotNull Collection<? extends HighlightInfo> highlights,
                                             @Nullable EditorColorsScheme colorsScheme,
                                             int group) {
  }
}
