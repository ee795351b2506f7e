package com.intellij.lang.javascript.refactoring.introduce;

import com.intellij.lang.javascript.names.JSNameSuggestionsUtil;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suggests names for a value introduced from an expression: from the expression itself, its
 * type and the other occurrences, made unique in the scope the entity goes to.
 */
public class BasicIntroducedEntityInfoProvider implements IntroducedEntityInfoProvider {
  private final JSExpression myMainOccurrence;
  private final JSExpression[] myOccurrences;
  @Nullable private final PsiElement myScope;

  public BasicIntroducedEntityInfoProvider(@NotNull JSExpression mainOccurrence,
                                           JSExpression @NotNull [] occurrences,
                                           @Nullable PsiElement scope) {
    myMainOccurrence = mainOccurrence;
    myOccurrences = occurrences;
    myScope = scope;
  }

  @Override
  public String @NotNull [] suggestCandidateNames() {
    // Insertion order is kept and duplicates are dropped, so the main occurrence's names come
    // first.
    Set<String> names = new LinkedHashSet<>(
      JSNameSuggestionsUtil.generateVariableNamesFromExpression(myMainOccurrence, myScope, Collections.emptyList()));
    // another occurrence may be a more telling expression, e.g. an argument of a named parameter
    for (JSExpression occurrence : myOccurrences) {
      // Occurrences that are no longer valid, for example already replaced, are skipped.
      if (occurrence == myMainOccurrence || !occurrence.isValid()) continue;
      // The names collected so far are passed along with each further occurrence.
      names.addAll(JSNameSuggestionsUtil.generateVariableNamesFromExpression(occurrence, myScope, names));
    }
    return ArrayUtil.toStringArray(names);
  }
}
