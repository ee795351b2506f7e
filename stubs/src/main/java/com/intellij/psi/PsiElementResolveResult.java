// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * A resolve result that holds an element.
 */
public class PsiElementResolveResult implements ResolveResult {
  @NotNull
  private final PsiElement myElement;
  private final boolean myValidResult;

  public PsiElementResolveResult(@NotNull PsiElement element) {
    this(element, true);
  }

  public PsiElementResolveResult(@NotNull PsiElement element, boolean validResult) {
    myElement = element;
    myValidResult = validResult;
  }

  @Override
  @NotNull
  public PsiElement getElement() {
    return myElement;
  }

  @Override
  public boolean isValidResult() {
    return myValidResult;
  }

  @NotNull
  public static ResolveResult[] createResults(@NotNull Collection<? extends PsiElement> elements) {
    if (elements.isEmpty()) return EMPTY_ARRAY;
    ResolveResult[] results = new ResolveResult[elements.size()];
    int i = 0;
    for (PsiElement element : elements) {
      results[i++] = new PsiElementResolveResult(element);
    }
    return results;
  }

  @NotNull
  public static ResolveResult[] createResults(@NotNull PsiElement... elements) {
    if (elements.length == 0) return EMPTY_ARRAY;
    ResolveResult[] results = new ResolveResult[elements.length];
    for (int i = 0; i < elements.length; i++) {
      results[i] = new PsiElementResolveResult(elements[i]);
    }
    return results;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return myElement.equals(((PsiElementResolveResult)o).myElement);
  }

  @Override
  public int hashCode() {
    return myElement.hashCode();
  }

  @Override
  public String toString() {
    return "PsiElementResolveResult with " + myElement.getClass() + ": " + myElement;
  }
}
