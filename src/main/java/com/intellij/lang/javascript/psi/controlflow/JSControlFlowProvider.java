/*
 * Maps any PSI element to the control flow of the JavaScript execution scope enclosing it. Leaf
 * tokens are first lifted to their parent, and anything that is not a JavaScript element gets
 * null. The flow itself comes from the project's JSControlFlowService cache, not from this class.
 */
package com.intellij.lang.javascript.psi.controlflow;

import com.intellij.codeInsight.controlflow.ControlFlow;
import com.intellij.codeInsight.controlflow.ControlFlowProvider;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSControlFlowProvider implements ControlFlowProvider {
  @Nullable
  @Override
  public ControlFlow getControlFlow(@NotNull PsiElement element) {
    // A leaf token is never itself a JSElement, so its parent is checked instead; only one level
    // is climbed.
    if (element instanceof LeafElement) element = element.getParent();
    if (!(element instanceof JSElement)) return null;
    // Finds the nearest enclosing execution scope. With no such scope there is no flow to return,
    // and the result is null.
    final JSExecutionScope scope = PsiTreeUtil.getParentOfType(element, JSExecutionScope.class);
    return scope == null ? null : JSControlFlowService.getService(element.getProject()).getControlFlow(scope);
  }

  @Nullable
  @Override
  public String getAdditionalInfo(@NotNull Instruction instruction) {
    // No extra per-instruction text is supplied, so callers always get null here.
    return null;
  }
}
