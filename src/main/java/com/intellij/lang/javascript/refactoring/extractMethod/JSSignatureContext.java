/*
 * Exposes what signature building needs about the extraction site: flags for ActionScript and
 * async, the JSContext, an optional context element and the scopes the function may be introduced
 * into.
 */
package com.intellij.lang.javascript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSSignatureContext {
  boolean isActionScript();

  boolean isAsync();

  @NotNull JSContext getJSContext();

  @Nullable PsiElement getContextElement();

  @NotNull List<JSExtractFunctionHandler.IntroductionScope> getIntroductionScopes();
}
