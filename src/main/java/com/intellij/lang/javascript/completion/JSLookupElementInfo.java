/*
 * Describes one completion candidate: its PSI element, a priority that can be replaced in a copy,
 * a partial-match flag, conversion into a lookup element and comparison with another candidate. It
 * also carries shared static helpers that classify function elements and order priorities.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSLookupElementInfo {
  @Nullable
  PsiElement getElement();

  @NotNull
  JSLookupPriority getPriority();

  @NotNull
  JSLookupElementInfo withNewPriority(@NotNull JSLookupPriority newPriority);

  boolean isPartial();

  @Nullable
  LookupElement toLookupElement();

  int compareTo(@Nullable PsiElement other, @NotNull JSLookupPriority otherPri, @Nullable BaseJSSymbolProcessor.MatchType matchType, @Nullable PsiElement context);

  @NotNull
  @SuppressWarnings("deprecation")
  FunctionType getFunctionType();

  enum FunctionType {
    NOT_FUNCTION,
    FUNCTION_NO_ARGS,
    FUNCTION;
  }

  /**
   * Only the first function that JSPsiImplUtils finds for the element counts. A null element or no
   * function gives NOT_FUNCTION, and a function with two parameters gives FUNCTION.
   */
  @SuppressWarnings("deprecation")
  static @NotNull FunctionType calcFunctionType(@Nullable PsiElement element) {
    JSFunction firstPossibleFunction = element != null ? JSPsiImplUtils.getPossibleFunction(element) : null;
    if (firstPossibleFunction == null) {
      return FunctionType.NOT_FUNCTION;
    }
    return firstPossibleFunction.getParameters().length > 0 ? FunctionType.FUNCTION : FunctionType.FUNCTION_NO_ARGS;
  }

  /**
   * Priority values decide first and proximity values break ties. For example, priority 5 against
   * 3 returns 2, while equal priorities with proximity 1 against 4 return -3.
   */
  static int comparePriority(final @NotNull JSLookupPriority thisPriority, final @NotNull JSLookupPriority priority) {
    int thisValue = thisPriority.getPriorityValue();
    int rValue = priority.getPriorityValue();
    int res = thisValue - rValue;
    if (res != 0) {
      return res;
    }
    return thisPriority.getProximityValue() - priority.getProximityValue();
  }
}
