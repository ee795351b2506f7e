// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.highlighter.custom;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SyntaxTable {
  private final Set<String> myKeywords1 = new LinkedHashSet<>();
  private String myLineComment;
  public boolean lineCommentOnlyAtStart;

  /**
   * Keywords and the line comment are only stored; this stub has no getters for them, unlike the
   * IDE.
   */
  public void addKeyword1(@NotNull String keyword) {
    myKeywords1.add(keyword);
  }

  public void setLineComment(String lineComment) {
    myLineComment = lineComment;
  }
}
