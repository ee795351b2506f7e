// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch.impl.matcher.compiler;

public interface WordOptimizer {
  default void handleWord(String word, GlobalCompilingVisitor.OccurenceKind kind, CompileContext compileContext) {
    if (word != null && !word.isEmpty()) {
      GlobalCompilingVisitor.addFilesToSearchForGivenWord(word, true, kind, compileContext);
    }
  }
}
