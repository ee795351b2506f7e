// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.generation;

import com.intellij.lang.Commenter;
import org.jetbrains.annotations.Nullable;

/**
 * A commenter that may say whether comments are put at the indentation of the code (null: as the code style says).
 */
public interface IndentedCommenter extends Commenter {
  @Nullable
  Boolean forceIndentedLineComment();

  @Nullable
  default Boolean forceIndentedBlockComment() {
    return forceIndentedLineComment();
  }
}
