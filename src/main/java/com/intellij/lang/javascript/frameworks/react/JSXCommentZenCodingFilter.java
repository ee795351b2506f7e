/*
 * Adapts the Emmet comment filter to JSX: it is active only in JSX contexts, puts class names into
 * className, and emits the comment as a brace-wrapped block comment.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.codeInsight.template.emmet.filters.CommentZenCodingFilter;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class JSXCommentZenCodingFilter extends CommentZenCodingFilter {
  @Override
  public boolean isMyContext(@NotNull PsiElement context) {
    return DialectDetector.isJSX(context);
  }

  @NotNull
  @Override
  protected String getCommentFormat() {
    return "%s\n{/* /%s */}";
  }

  @NotNull
  @Override
  public String getClassAttributeName() {
    return "className";
  }
}
