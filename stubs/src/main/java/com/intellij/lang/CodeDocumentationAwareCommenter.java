// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang;

import com.intellij.psi.PsiComment;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A commenter that also knows the language's documentation comments, so that Enter continues them; the token types of
 * its comments tell Enter whether the comment at the caret is already closed.
 */
public interface CodeDocumentationAwareCommenter extends Commenter {
  @Nullable
  IElementType getLineCommentTokenType();

  @Nullable
  IElementType getBlockCommentTokenType();

  @Nullable
  IElementType getDocumentationCommentTokenType();

  @Nullable
  String getDocumentationCommentPrefix();

  @Nullable
  String getDocumentationCommentLinePrefix();

  @Nullable
  String getDocumentationCommentSuffix();

  boolean isDocumentationComment(@NotNull PsiComment element);
}
