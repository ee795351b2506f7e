/*
 * Records completion usage statistics for JavaScript elements, keyed by their qualified name.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.completion.CompletionStatistician;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.statistics.StatisticsInfo;

import org.jetbrains.annotations.NotNull;

public class JSCompletionStatistician extends CompletionStatistician {
  @Override
  public StatisticsInfo serialize(@NotNull LookupElement element, @NotNull CompletionLocation location) {
    PsiElement psiElement = element.getPsiElement();
    if (psiElement instanceof JSPsiElementBase) {
      String qualifiedForm = ((JSPsiElementBase)psiElement).getQualifiedName();
      if (qualifiedForm != null) {
        // The key does not use the completion location, so picks of the same qualified name share
        // one statistics entry wherever they were chosen.
        return new StatisticsInfo("completion.js#", qualifiedForm);
      }
    }

    // Non-JavaScript elements and those without a qualified name produce no statistics entry.
    return null;
  }
}
