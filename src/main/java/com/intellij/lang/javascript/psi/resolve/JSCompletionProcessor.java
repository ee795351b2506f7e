package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the completion variants of a reference from the symbols offered to it.
 */
public interface JSCompletionProcessor {
  /**
   * The name the variants must have, or null for any.
   */
  @Nullable
  String getRequiredName();

  /**
   * Offers a symbol; false stops the processing.
   */
  boolean doAdd(@NotNull JSPsiElementBase element);

  /**
   * Like doAdd(element), with a type substitutor for the symbol; null when there is none.
   */
  boolean doAdd(@NotNull JSPsiElementBase element, @Nullable JSTypeSubstitutor typeSubstitutor);

  @NotNull
  PsiFile getTargetFile();

  @NotNull
  PrefixMatcher getPrefixMatcher();

  @NotNull
  PsiElement getContext();

  @NotNull
  JSTypeInfo getTypeInfo();

  /**
   * Takes no annotation, so a null file may be passed.
   */
  boolean acceptsFile(PsiFile file);

  boolean addOnlyCompleteMatches();

  /**
   * Takes no argument, so through this interface the mode can only be turned on, never off.
   */
  void setAddOnlyCompleteMatches();

  @NotNull
  Collection<LookupElement> getCurrentResults();

  @NotNull
  Collection<LookupElement> getFinalResults();

  void populateCompletionList(Collection<? extends LookupElement> resultsAsObjects, boolean keepOverloads, @NotNull CompletionResultSet resultSet);
}
