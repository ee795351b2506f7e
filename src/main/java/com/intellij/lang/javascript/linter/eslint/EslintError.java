/*
 * Holds one linter error: the one-based line and column, description, code and severity go to
 * JSLinterError, while an optional FixInfo with a start, an end and a text is stored here and
 * returned by getFixInfo.
 */
package com.intellij.lang.javascript.linter.eslint;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.linter.JSLinterError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EslintError extends JSLinterError {
  /**
   * Null when the error was built without fix data; callers of getFixInfo must check for it.
   */
  @Nullable  private final FixInfo myInfo;

  public EslintError(int oneBasedLineNumber,
                     int oneBasedColumnNumber,
                     @NotNull String description,
                     @Nullable String code,
                     @Nullable HighlightSeverity severity,
                     @Nullable FixInfo fixInfo) {
    super(oneBasedLineNumber, oneBasedColumnNumber, description, code, severity);
    myInfo = fixInfo;
  }

  @Nullable
  public FixInfo getFixInfo() {
    return myInfo;
  }

  public static class FixInfo {

    /**
     * Package-private final fields, set once in the constructor and readable only by code in this
     * package.
     */
    final int start;
    final int end;
    final String text;

    public FixInfo(int start, int end, String text) {
      this.start = start;
      this.end = end;
      this.text = text;
    }
  }
}
