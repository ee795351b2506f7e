/*
 * Base for qualified item processors that routes namespaces into the same process method used for
 * types. Resolved elements and unknown elements are ignored unless a subclass overrides these
 * methods.
 */
package com.intellij.lang.javascript.psi.resolve.processors;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public abstract class JSQualifiedItemProcessorBase implements JSQualifiedItemProcessor {
  @Override
  public void processNamespace(@NotNull JSNamespace namespace, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    // Overriding process in a subclass also changes how namespaces are handled.
    process(namespace, evaluateContext, source);
  }

  @Override
  public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {

  }

  @Override
  public void setUnknownElement(@NotNull PsiElement element) {

  }
}
