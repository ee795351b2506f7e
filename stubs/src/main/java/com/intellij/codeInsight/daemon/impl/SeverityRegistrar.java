// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Knows the severities and how each is drawn.
 */
public class SeverityRegistrar {
  private static final HighlightInfoType.HighlightInfoTypeImpl ERROR =
    new HighlightInfoType.HighlightInfoTypeImpl(HighlightSeverity.ERROR, TextAttributesKey.createTextAttributesKey("ERRORS_ATTRIBUTES"));
  private static final HighlightInfoType.HighlightInfoTypeImpl WARNING =
    new HighlightInfoType.HighlightInfoTypeImpl(HighlightSeverity.WARNING, TextAttributesKey.createTextAttributesKey("WARNING_ATTRIBUTES"));
  private static final HighlightInfoType.HighlightInfoTypeImpl WEAK_WARNING =
    new HighlightInfoType.HighlightInfoTypeImpl(HighlightSeverity.WEAK_WARNING, TextAttributesKey.createTextAttributesKey("INFO_ATTRIBUTES"));
  private static final HighlightInfoType.HighlightInfoTypeImpl INFORMATION =
    new HighlightInfoType.HighlightInfoTypeImpl(HighlightSeverity.INFORMATION, TextAttributesKey.createTextAttributesKey("INFORMATION_ATTRIBUTES"));

  /**
   * The attributes registered for a custom severity; none are registered here.
   */
  @Nullable
  public TextAttributes getTextAttributesBySeverity(@NotNull HighlightSeverity severity) {
    return null;
  }

  /**
   * The highlighting kind of the standard severity at or below the given one.
   */
  @NotNull
  public HighlightInfoType.HighlightInfoTypeImpl getHighlightInfoTypeBySeverity(@NotNull HighlightSeverity severity) {
    if (severity.compareTo(HighlightSeverity.ERROR) >= 0) return ERROR;
    if (severity.compareTo(HighlightSeverity.WARNING) >= 0) return WARNING;
    if (severity.compareTo(HighlightSeverity.WEAK_WARNING) >= 0) return WEAK_WARNING;
    return INFORMATION;
  }
}
