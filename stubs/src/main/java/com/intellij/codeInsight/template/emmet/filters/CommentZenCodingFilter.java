// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.emmet.filters;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * The Emmet filter that adds a comment after each tag with an id or class, in the given format.
 */
public class CommentZenCodingFilter {
  public boolean isMyContext(@NotNull PsiElement context) {
    return true;
  }

  /**
   * The text put for a tag: the tag's text, then the comment naming its selector.
   */
  @NotNull
  protected String getCommentFormat() {
    return "%s\n<!-- /%s -->";
  }

  @NotNull
  public String getClassAttributeName() {
    return "class";
  }
}
