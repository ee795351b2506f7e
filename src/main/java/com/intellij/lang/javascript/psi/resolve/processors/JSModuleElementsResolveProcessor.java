/*
 * Adapts a PsiScopeProcessor to module element processing. Each element is forwarded to the
 * delegate's execute, so resolve runs through the delegate in full. The name comes from the
 * delegate only when it is a JSResolveProcessor. Type processing and candidate results are ignored
 * here.
 */
package com.intellij.lang.javascript.psi.resolve.processors;

import com.intellij.lang.ecmascript6.resolve.JSModuleElementsProcessor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Module elements processor base for resolve needs. This processor process elements based on their real references
 * and repeat full scale resolve processing
 */
public class JSModuleElementsResolveProcessor extends JSQualifiedItemProcessorBase implements JSModuleElementsProcessor {
  private final PsiScopeProcessor myDelegate;

  public JSModuleElementsResolveProcessor(PsiScopeProcessor processor) {
    myDelegate = processor;
  }

  @Override
  @Nullable
  public String getName() {
    // Any other delegate type yields a null name.
    if (myDelegate instanceof JSResolveProcessor) {
      return ((JSResolveProcessor)myDelegate).getName();
    }
    return null;
  }

  @Override
  public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
  }

  @Override
  public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
    // The delegate's return value is passed back unchanged, so the delegate decides whether
    // processing continues.
    return myDelegate.execute(element, state);
  }

  @Override
  public void executeCandidateResult(PsiElement element, String errorMessage) {

  }
}
