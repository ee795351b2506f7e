package com.intellij.lang.javascript.validation;

import com.intellij.lang.annotation.HighlightSeverity;

import org.jetbrains.annotations.NotNull;

/**
 * A reference that decides how severe it is when it does not resolve, e.g. a warning instead of an
 * error for a reference into a platform-specific module.
 */
public interface HighlightSeverityHolder {
  /**
   * The annotator maps this to a highlight type by thresholds: ERROR and above, WARNING and above,
   * WEAK_WARNING and above, else information.
   */
  @NotNull
  HighlightSeverity getUnresolvedReferenceSeverity();
}
