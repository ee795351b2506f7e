/*
 * Holds one completion candidate in immutable fields and implements the interface over them. The
 * match type drives isPartial and breaks ties in compareTo, and the element decides the function
 * type. toLookupElement passes name, element, priority, partiality and substitutor to
 * JSLookupUtilImpl to build the shown item.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLookupElementInfoImpl implements JSLookupElementInfo {
  protected final @NotNull String myName;
  protected final @Nullable PsiElement myElement;
  protected final @NotNull JSLookupPriority myPriority;
  protected final @Nullable JSTypeSubstitutor myTypeSubstitutor;
  /**
   * All fields are fixed at construction, and withNewPriority copies every field except the
   * priority.
   */
  protected final @NotNull BaseJSSymbolProcessor.MatchType myMatchType;

  public JSLookupElementInfoImpl(@Nullable PsiElement myElement,
                                 @NotNull String name,
                                 @NotNull JSLookupPriority priority,
                                 @NotNull BaseJSSymbolProcessor.MatchType matchType,
                                 @Nullable JSTypeSubstitutor typeSubstitutor) {
    this.myElement = myElement;
    myName = name;
    myPriority = priority;
    myMatchType = matchType;
    myTypeSubstitutor = typeSubstitutor;
  }

  @Override
  public @Nullable PsiElement getElement() {
    return myElement;
  }

  @Override
  public @NotNull JSLookupPriority getPriority() {
    return myPriority;
  }

  @Override
  public @NotNull JSLookupElementInfoImpl withNewPriority(final @NotNull JSLookupPriority priority) {
    return new JSLookupElementInfoImpl(myElement, myName, priority, myMatchType, myTypeSubstitutor);
  }

  @SuppressWarnings("unused")
  public @Nullable JSTypeSubstitutor getTypeSubstitutor() {
    return myTypeSubstitutor;
  }

  /**
   * A candidate is partial whenever BaseJSSymbolProcessor judges its match type to be neither
   * complete nor a with-context match.
   */
  @Override
  public @NotNull boolean isPartial() {
    return !BaseJSSymbolProcessor.isCompleteOrWithContextMatchType(myMatchType);
  }

  @Override
  public @NotNull FunctionType getFunctionType() {
    return JSLookupElementInfo.calcFunctionType(myElement);
  }

  @Override
  public int compareTo(@Nullable PsiElement other,
                       @NotNull JSLookupPriority otherPri,
                       @Nullable BaseJSSymbolProcessor.MatchType matchType,
                       @Nullable PsiElement context) {
    // The identity check comes first, so the same element, or null on both sides, yields 1 without
    // looking at priorities.
    if (myElement == other) return 1;

    int i = JSLookupElementInfo.comparePriority(myPriority, otherPri);
    if (i != 0) return i;
    // With no other match type, the candidates tie at 0 once priorities are equal. Otherwise
    // MatchType's own ordering is negated, so the sign is inverted relative to it.
    if (matchType == null) return 0;
    return -myMatchType.compareTo(matchType);
  }

  @Override
  public @Nullable LookupElement toLookupElement() {
    return JSLookupUtilImpl.createPrioritizedLookupItem(myElement, myName, myPriority, isPartial(), myTypeSubstitutor);
  }
}
