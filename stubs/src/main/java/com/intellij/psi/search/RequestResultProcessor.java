// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * Turns the occurrences of a searched word into references.
 */
public abstract class RequestResultProcessor {
  private final Object myEquality;

  protected RequestResultProcessor(@NotNull Object... equality) {
    myEquality = Arrays.asList(equality);
  }

  public abstract boolean processTextOccurrence(@NotNull PsiElement element, int offsetInElement, @NotNull Processor<? super PsiReference> consumer);

  @Override
  public boolean equals(Object o) {
    return this == o || o != null && getClass() == o.getClass() && myEquality.equals(((RequestResultProcessor)o).myEquality);
  }

  @Override
  public int hashCode() {
    return myEquality.hashCode();
  }
}
