// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

/**
 * A lightweight node whose contents have not been parsed yet.
 */
public interface LighterLazyParseableNode extends LighterASTNode {
  @Nullable
  PsiFile getContainingFile();

  CharSequence getText();
}
