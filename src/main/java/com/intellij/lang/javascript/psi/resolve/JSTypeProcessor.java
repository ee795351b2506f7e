/*
 * Declares a callback that receives types and namespaces, each with an evaluate context and a
 * transitive resolve location, as well as resolved elements with a result context, plus a hook for
 * recording an element whose type is unknown.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface JSTypeProcessor {

  void process(@NotNull JSType type, @NotNull JSEvaluateContext context, PsiElement transitiveResolveLocation);

  void processNamespace(@NotNull JSNamespace ns, @NotNull JSEvaluateContext context, PsiElement transitiveResolveLocation);

  void processResolvedElement(@NotNull final PsiElement element, @NotNull JSEvaluationResultContext resultContext);

  void setUnknownElement(@NotNull PsiElement element);
}
