/*
 * Gathers the outcomes of one type evaluation into a single JSTypeEvaluationResult and adds one
 * entry per callback. Resolved elements, types and namespaces are each stored with the evaluation
 * context passed through copyFrom. Unknown elements are stored with the unknown flag set and no
 * context. getResult returns nothing until at least one entry exists.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluationResultProcessor implements JSTypeEvaluationProcessor {

  @NotNull private final JSTypeEvaluationResult myResult = new JSTypeEvaluationResult();

  @Override
  public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
    myResult.addResultElement(null, null, element, false,
                              JSEvaluationResultContext.JSEvaluationResultContextImpl.copyFrom(evaluateContext));
  }

  @Override
  public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    myResult.addResultElement(type, null, source, false,
                              JSEvaluationResultContext.JSEvaluationResultContextImpl.copyFrom(evaluateContext));
  }

  @Override
  public void processNamespace(@NotNull JSNamespace namespace, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
    myResult.addResultElement(null, namespace, source, false,
                              JSEvaluationResultContext.JSEvaluationResultContextImpl.copyFrom(evaluateContext));
  }

  @Override
  public void setUnknownElement(@NotNull PsiElement element) {
    // The true argument marks the element as unknown, and no context is kept for it.
    myResult.addResultElement(null, null, element, true, null);
  }

  @Override
  @Nullable
  public JSTypeEvaluationResult getResult() {
    // An empty collection is reported as null, so callers can tell that nothing was produced from
    // an evaluation whose results are all empty.
    return myResult.getResults().isEmpty() ? null : myResult;
  }
}
