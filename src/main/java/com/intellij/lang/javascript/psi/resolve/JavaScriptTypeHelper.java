/*
 * Singleton type helper whose indexing type comes from evaluating the expression locally, without
 * the context element.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.index.JSLocalTypeEvaluator;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JavaScriptTypeHelper extends JSTypeHelper {
  private final static JavaScriptTypeHelper ourTypeHelper = new JavaScriptTypeHelper();

  private JavaScriptTypeHelper() {
  }

  @NotNull
  @Deprecated
  public static JavaScriptTypeHelper getInstance() {
    return ourTypeHelper;
  }

  @Nullable
  @Override
  public JSType getTypeForIndexing(@Nullable JSExpression expr, @NotNull PsiElement context) {
    // The expression may be null; it is passed directly to the local evaluator with both flags set
    // to true.
    return JSLocalTypeEvaluator.evaluateTypeLocally(expr, true, true);
  }
}
