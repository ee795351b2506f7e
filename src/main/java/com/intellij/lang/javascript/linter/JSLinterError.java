package com.intellij.lang.javascript.linter;

import com.intellij.lang.annotation.HighlightSeverity;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Comparator;

/**
 * A problem a linter reports at a place of the linted file. Linters count lines and columns from 1; they are kept
 * zero-based here.
 */
public class JSLinterError extends JSLinterErrorBase {
  /**
   * A problem without a rule sorts before one with a rule.
   */
  private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

  private final int myLine;
  private final int myColumn;
  @Nullable private final String myCode;
  @Nullable private final HighlightSeverity mySeverity;

  public JSLinterError(int oneBasedLineNumber,
                       int oneBasedColumnNumber,
                       @NotNull String description,
                       @Nullable String code,
                       @Nullable HighlightSeverity severity) {
    super(description);
    // A linter's 1:1 becomes 0:0 here; a 0 from the linter becomes -1, which the batch inspection
    // handles as an off-document line or the start of the line.
    myLine = oneBasedLineNumber - 1;
    myColumn = oneBasedColumnNumber - 1;
    myCode = code;
    mySeverity = severity;
  }

  /**
   * @return the zero-based line
   */
  public int getLine() {
    return myLine;
  }

  /**
   * @return the zero-based column
   */
  public int getColumn() {
    return myColumn;
  }

  /**
   * @return the name of the rule of the linter the problem breaks
   */
  @Nullable
  public String getCode() {
    return myCode;
  }

  /**
   * @return the severity the linter gives the problem, or null if it gives none
   */
  @Nullable
  public HighlightSeverity getLinterSeverity() {
    return mySeverity;
  }

  /**
   * Compares the places of two problems.
   */
  public int compareLogicalPositionTo(@NotNull JSLinterError other) {
    int result = Integer.compare(myLine, other.myLine);
    // The line decides first and the column only breaks ties.
    return result != 0 ? result : Integer.compare(myColumn, other.myColumn);
  }

  /**
   * Compares the places of two problems, then their descriptions and rules.
   */
  public int compareFully(@NotNull JSLinterError other) {
    int result = compareLogicalPositionTo(other);
    if (result != 0) return result;
    result = getDescription().compareTo(other.getDescription());
    if (result != 0) return result;
    // Rules are compared last, with null codes first.
    return NULLS_FIRST.compare(myCode, other.myCode);
  }

  @Override
  public String toString() {
    return (myLine + 1) + ":" + (myColumn + 1) + " " + getDescription() + (myCode != null ? " (" + myCode + ")" : "");
  }
}
