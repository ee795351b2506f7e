package com.intellij.lang.javascript.validation;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * The annotator of JavaScript and its dialects: each element accepts the annotating visitor that the
 * analysis handlers factory of its dialect creates.
 */
public class JSAnnotator implements Annotator {
  @Override
  public void annotate(@NotNull PsiElement element, @NotNull AnnotationHolder holder) {
    // A new visitor is built for every element, by the factory of that element's dialect.
    element.accept(JSAnalysisHandlersFactory.forElement(element).createAnnotatingVisitor(element, holder));
  }
}
