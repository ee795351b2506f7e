// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.psi.PsiComment;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commenter that also knows the language's documentation comments, so that Enter continues them.
 */
public interface CodeDocumentationAwareCommenter extends Commenter {
  @Nullable
  String getDocumentationCommentPrefix();

  @Nullable
  String getDocumentationCommentLinePrefix();

  @Nullable
  String getDocumentationCommentSuffix();

  boolean isDocumentationComment(@NotNull PsiComment element);
}
