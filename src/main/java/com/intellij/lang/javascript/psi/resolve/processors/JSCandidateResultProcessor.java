package com.intellij.lang.javascript.psi.resolve.processors;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * A processor that wants to hear of elements that match but cannot be used as they are, with the
 * message key that says why (e.g. an element that must be exported first).
 */
public interface JSCandidateResultProcessor {
  /**
   * The problem key is never null here: this is only called for elements that have a problem.
   */
  void executeCandidateResult(@NotNull PsiElement element, @NotNull String problemKey);
}
