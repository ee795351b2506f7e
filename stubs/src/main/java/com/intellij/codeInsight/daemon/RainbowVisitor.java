// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightVisitor;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Colors each name in its own color, the same for all its uses within one context.
 */
public abstract class RainbowVisitor implements HighlightVisitor {
  private final List<HighlightInfo> myInfos = new ArrayList<>();

  @Override
  @NotNull
  public abstract HighlightVisitor clone();

  protected void addInfo(@Nullable HighlightInfo info) {
    if (info != null) {
      myInfos.add(info);
    }
  }

  /**
   * An information-level highlight over the element, with the given color key.
   */
  @NotNull
  protected HighlightInfo getInfo(@NotNull PsiElement context,
                                  @NotNull PsiElement rainbowElement,
                                  @NotNull String name,
                                  @Nullable TextAttributesKey colorKey) {
    // Context and name are ignored here; the IDE derives the rainbow color from them.
    TextRange range = rainbowElement.getTextRange();
    return new HighlightInfo(range.getStartOffset(), range.getEndOffset(), HighlightSeverity.INFORMATION, null, null, colorKey);
  }
}
