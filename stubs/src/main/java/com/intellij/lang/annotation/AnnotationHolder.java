// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.annotation;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the annotations of one annotating pass.
 */
public interface AnnotationHolder {
  Annotation createErrorAnnotation(@NotNull PsiElement elt, @Nullable String message);

  Annotation createErrorAnnotation(@NotNull ASTNode node, @Nullable String message);

  Annotation createErrorAnnotation(@NotNull TextRange range, @Nullable String message);

  Annotation createWarningAnnotation(@NotNull PsiElement elt, @Nullable String message);

  Annotation createWarningAnnotation(@NotNull ASTNode node, @Nullable String message);

  Annotation createWarningAnnotation(@NotNull TextRange range, @Nullable String message);

  Annotation createWeakWarningAnnotation(@NotNull PsiElement elt, @Nullable String message);

  Annotation createWeakWarningAnnotation(@NotNull ASTNode node, @Nullable String message);

  Annotation createWeakWarningAnnotation(@NotNull TextRange range, @Nullable String message);

  Annotation createInfoAnnotation(@NotNull PsiElement elt, @Nullable String message);

  Annotation createInfoAnnotation(@NotNull ASTNode node, @Nullable String message);

  Annotation createInfoAnnotation(@NotNull TextRange range, @Nullable String message);

  Annotation createAnnotation(@NotNull HighlightSeverity severity, @NotNull TextRange range, @Nullable String message);

  Annotation createAnnotation(@NotNull HighlightSeverity severity, @NotNull TextRange range, @Nullable String message,
                              @Nullable String htmlTooltip);

  @NotNull
  AnnotationSession getCurrentAnnotationSession();

  boolean isBatchMode();
}
