// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.problems;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.problems.Problem;
import org.jetbrains.annotations.NotNull;

/**
 * A problem made from a highlight of a file.
 */
public class ProblemImpl implements Problem {
  private final VirtualFile myVirtualFile;
  private final HighlightInfo myHighlightInfo;
  private final boolean myIsSyntax;

  public ProblemImpl(@NotNull VirtualFile virtualFile, @NotNull HighlightInfo highlightInfo, boolean isSyntax) {
    myVirtualFile = virtualFile;
    myHighlightInfo = highlightInfo;
    myIsSyntax = isSyntax;
  }

  @Override
  @NotNull
  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  @Override
  public String toString() {
    return "Problem: " + myHighlightInfo + (myIsSyntax ? " (syntax)" : "");
  }
}
