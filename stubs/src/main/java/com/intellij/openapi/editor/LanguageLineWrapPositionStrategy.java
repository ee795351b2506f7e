// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.editor;

import com.intellij.lang.LanguageExtension;
import org.jetbrains.annotations.NotNull;

public class LanguageLineWrapPositionStrategy extends LanguageExtension<LineWrapPositionStrategy> {
  public static final LanguageLineWrapPositionStrategy INSTANCE = new LanguageLineWrapPositionStrategy();

  private LanguageLineWrapPositionStrategy() {
    super("com.intellij.lineWrapPositionStrategy");
  }

  @NotNull
  public LineWrapPositionStrategy getDefaultImplementation() {
    // This stub breaks only after a space or tab, unlike the IDE's default wrap strategy, which
    // also considers other characters.
    return (document, project, startOffset, endOffset, maxPreferredOffset, allowToBeyondMaxPreferredOffset, isSoftWrap) -> {
      CharSequence text = document.getCharsSequence();
      for (int i = Math.min(maxPreferredOffset, endOffset) - 1; i > startOffset; i--) {
        char c = text.charAt(i);
        if (c == ' ' || c == '\t') return i + 1;
      }
      return allowToBeyondMaxPreferredOffset ? -1 : maxPreferredOffset;
    };
  }
}
