// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.formatting;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How many spaces and line breaks go between two blocks.
 */
public class Spacing {
  private final int myMinSpaces;
  private final int myMaxSpaces;
  private final int myMinLineFeeds;
  private final boolean myKeepLineBreaks;
  private final int myKeepBlankLines;
  private final boolean myReadOnly;
  private final TextRange myDependency;

  protected Spacing(int minSpaces, int maxSpaces, int minLineFeeds, boolean keepLineBreaks, int keepBlankLines, boolean readOnly,
                    @Nullable TextRange dependency) {
    myMinSpaces = minSpaces;
    myMaxSpaces = maxSpaces;
    myMinLineFeeds = minLineFeeds;
    myKeepLineBreaks = keepLineBreaks;
    myKeepBlankLines = keepBlankLines;
    myReadOnly = readOnly;
    myDependency = dependency;
  }

  @NotNull
  public static Spacing createSpacing(int minSpaces, int maxSpaces, int minLineFeeds, boolean keepLineBreaks, int keepBlankLines) {
    return new Spacing(minSpaces, maxSpaces, minLineFeeds, keepLineBreaks, keepBlankLines, false, null);
  }

  /**
   * A spacing that needs a line break when the text of the dependency range spans several lines.
   */
  @NotNull
  public static Spacing createDependentLFSpacing(int minSpaces, int maxSpaces, @NotNull TextRange dependencyRange,
                                                 boolean keepLineBreaks, int keepBlankLines) {
    return new Spacing(minSpaces, maxSpaces, 0, keepLineBreaks, keepBlankLines, false, dependencyRange);
  }

  /**
   * The spacing that leaves the text between the blocks as it is.
   */
  @NotNull
  public static Spacing getReadOnlySpacing() {
    return new Spacing(0, 0, 0, true, 0, true, null);
  }

  @Override
  public String toString() {
    return "<Spacing: minSpaces=" + myMinSpaces + ",maxSpaces=" + myMaxSpaces + ",minLineFeeds=" + myMinLineFeeds + ">";
  }
}
