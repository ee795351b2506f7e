package com.intellij.lang.javascript.integration;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.text.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An error an external tool (a compiler, a linter, a language service) reports for a place in a file.
 * Lines and columns are zero-based; -1 means the place is not known.
 */
public interface JSAnnotationError {
  int getLine();

  int getColumn();

  @NotNull
  String getDescription();

  /**
   * @return the text of the tooltip, if it differs from the description
   */
  @Nullable
  default String getTooltipText() {
    return null;
  }

  /**
   * @return the severity the tool reports the error with, such as "error" or "warning"
   */
  @Nullable
  String getCategory();

  /**
   * @return the file the error is in, if the error is not for the file it was asked for
   */
  @Nullable
  String getAbsoluteFilePath();

  /**
   * @return how the error is shown, after its category: "error" as an error, "warning" as a warning, "info" as a weak
   * warning, "hide" (e.g. a suggestion) not at all but with its fixes; an error when the category is unknown
   */
  @NotNull
  default HighlightSeverity getSeverity() {
    // A null category becomes empty and falls to the default. The match ignores case, so "Warning"
    // counts as a warning.
    String category = StringUtil.toLowerCase(StringUtil.notNullize(getCategory()));
    switch (category) {
      case "warning":
        return HighlightSeverity.WARNING;
      case "info":
      // "message" is treated the same as "info".
      case "message":
        return HighlightSeverity.WEAK_WARNING;
      case "hide":
        // "hide" maps to INFORMATION severity, which is shown only through its fixes.
        return HighlightSeverity.INFORMATION;
      default:
        return HighlightSeverity.ERROR;
    }
  }

  /**
   * @return the highlighting of the error other than the one of its severity, if any: none for the hidden ones
   */
  @Nullable
  default ProblemHighlightType getHighlightType() {
    // A null category gives false here, so the result is null.
    return "hide".equalsIgnoreCase(getCategory()) ? ProblemHighlightType.INFORMATION : null;
  }
}
