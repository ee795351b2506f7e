// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

import java.util.regex.Pattern;
import org.jetbrains.annotations.NotNull;

/**
 * A pattern whose groups, in order, are the given parts of a file link.
 */
public class PatternHyperlinkFormat {
  private final Pattern myPattern;
  private final boolean myZeroBasedLineNumbering;
  private final boolean myZeroBasedColumnNumbering;
  private final PatternHyperlinkPart[] myLinkParts;

  public PatternHyperlinkFormat(@NotNull Pattern pattern,
                                boolean zeroBasedLineNumbering,
                                boolean zeroBasedColumnNumbering,
                                @NotNull PatternHyperlinkPart... linkParts) {
    myPattern = pattern;
    myZeroBasedLineNumbering = zeroBasedLineNumbering;
    myZeroBasedColumnNumbering = zeroBasedColumnNumbering;
    myLinkParts = linkParts;
  }

  @NotNull
  public Pattern getPattern() {
    return myPattern;
  }

  public boolean isZeroBasedLineNumbering() {
    return myZeroBasedLineNumbering;
  }

  public boolean isZeroBasedColumnNumbering() {
    return myZeroBasedColumnNumbering;
  }

  @NotNull
  public PatternHyperlinkPart[] getLinkParts() {
    return myLinkParts;
  }
}
