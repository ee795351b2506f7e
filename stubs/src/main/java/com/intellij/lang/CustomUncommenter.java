// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/**
 * A commenter that finds the comment markers to remove by itself.
 */
public interface CustomUncommenter {
  @Nullable
  TextRange findMaximumCommentedRange(@NotNull CharSequence text);

  @NotNull
  Collection<? extends Couple<TextRange>> getCommentRangesToDelete(@NotNull CharSequence text);
}
