// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch.impl.matcher;

import com.intellij.structuralsearch.MatchOptions;

/**
 * The state of one search: the pattern, the options and the matcher.
 */
public class MatchContext {
  private final CompiledPattern myPattern;
  private final MatchOptions myOptions;
  private final GlobalMatchingVisitor myMatcher = new GlobalMatchingVisitor(this);

  public MatchContext(CompiledPattern pattern, MatchOptions options) {
    myPattern = pattern;
    myOptions = options;
  }

  public CompiledPattern getPattern() {
    return myPattern;
  }

  public MatchOptions getOptions() {
    return myOptions;
  }

  public GlobalMatchingVisitor getMatcher() {
    return myMatcher;
  }
}
