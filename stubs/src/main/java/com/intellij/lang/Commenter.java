// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import org.jetbrains.annotations.Nullable;

/**
 * The comment markers of a language ({@code lang.commenter}).
 */
public interface Commenter {
  @Nullable
  String getLineCommentPrefix();

  @Nullable
  String getBlockCommentPrefix();

  @Nullable
  String getBlockCommentSuffix();

  @Nullable
  default String getCommentedBlockCommentPrefix() {
    return null;
  }

  @Nullable
  default String getCommentedBlockCommentSuffix() {
    return null;
  }
}
