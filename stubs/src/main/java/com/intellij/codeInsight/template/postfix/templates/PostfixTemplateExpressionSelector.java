// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/**
 * Finds the expressions a postfix template may apply to at a place.
 */
public interface PostfixTemplateExpressionSelector {
  boolean hasExpression(@NotNull PsiElement context, @NotNull Document copyDocument, int newOffset);

  @NotNull
  List<PsiElement> getExpressions(@NotNull PsiElement context, @NotNull Document document, int offset);
}
