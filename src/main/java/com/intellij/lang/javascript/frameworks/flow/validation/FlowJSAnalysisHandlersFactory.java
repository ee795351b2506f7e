/*
 * Supplies the Flow variants of the JavaScript analysis visitors: annotation goes to a
 * FlowJSAnnotatingVisitor built from the element and holder, and keyword highlighting goes to a
 * FlowKeywordHighlighterVisitor given the dialect options.
 */
package com.intellij.lang.javascript.frameworks.flow.validation;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSAnalysisHandlersFactory;
import com.intellij.lang.javascript.validation.JSAnnotatingVisitor;
import com.intellij.lang.javascript.validation.JSKeywordHighlighterVisitor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class FlowJSAnalysisHandlersFactory extends JSAnalysisHandlersFactory {
  @NotNull
  @Override
  public JSAnnotatingVisitor createAnnotatingVisitor(@NotNull PsiElement psiElement, @NotNull AnnotationHolder holder) {
    // A new visitor is created on each call and is tied to the holder passed in.
    return new FlowJSAnnotatingVisitor(psiElement, holder);
  }

  @Override
  public JSKeywordHighlighterVisitor createKeywordHighlighterVisitor(@NotNull AnnotationHolder holder,
                                                                     @NotNull DialectOptionHolder dialectOptionHolder) {
    return new FlowKeywordHighlighterVisitor(holder, dialectOptionHolder);
  }
}
