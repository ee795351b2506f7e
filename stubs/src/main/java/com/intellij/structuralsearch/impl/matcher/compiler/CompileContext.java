// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch.impl.matcher.compiler;

import com.intellij.structuralsearch.MatchOptions;
import com.intellij.structuralsearch.impl.matcher.CompiledPattern;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The state of one pattern compilation: the pattern being built, the options, and the words the searched files must hold.
 */
public class CompileContext {
  private final CompiledPattern myPattern;
  private final MatchOptions myOptions;
  private final Set<String> myWords = new LinkedHashSet<>();

  public CompileContext(CompiledPattern pattern, MatchOptions options) {
    myPattern = pattern;
    myOptions = options;
  }

  public CompiledPattern getPattern() {
    return myPattern;
  }

  public MatchOptions getOptions() {
    return myOptions;
  }

  public Set<String> getWords() {
    return myWords;
  }
}
