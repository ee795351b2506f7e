/*
 * Builds quick-navigate type text for Flow, preferring the type reported by the Flow server
 * service over the standard JavaScript text. Each override first asks
 * FlowJSServerService.getTypeIfServiceEnabled and falls back to the superclass result only when
 * that returns null.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.flow.FlowJSServerService;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FlowQuickNavigateBuilder extends JavaScriptQuickNavigateBuilder {
  @Nullable
  @Override
  protected String getQuickNavigateInfoForNavigationElement(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    // Only this general hook checks the Flow dialect; the two variable and field hooks below query
    // the service without that check.
    if (DialectDetector.isFlow(element)) {
      String typeAsFlowType = FlowJSServerService.getTypeIfServiceEnabled(element);
      if (typeAsFlowType != null) {
        return typeAsFlowType;
      }
    }
    return super.getQuickNavigateInfoForNavigationElement(element, originalElement);
  }

  @Nullable
  @Override
  protected String getVariableOrFieldTypeText(@NotNull JSFieldVariable variableOrField, @NotNull JSTypeSubstitutor substitutor) {
    String typeAsFlowType = FlowJSServerService.getTypeIfServiceEnabled(variableOrField);
    if (typeAsFlowType != null) {
      return typeAsFlowType;
    }
    return super.getVariableOrFieldTypeText(variableOrField, substitutor);
  }

  @Nullable
  @Override
  protected String getVariableOrFieldInferredTypeText(@NotNull JSFieldVariable resolved,
                                                      @NotNull PsiElement originalElement,
                                                      @NotNull JSTypeSubstitutor substitutor) {
    // The inferred type is asked for at the original usage element rather than at the resolved
    // declaration, so the server reports the type at that site.
    String typeAsFlowType = FlowJSServerService.getTypeIfServiceEnabled(originalElement);
    if (typeAsFlowType != null) {
      return typeAsFlowType;
    }
    return super.getVariableOrFieldInferredTypeText(resolved, originalElement, substitutor);
  }

}
