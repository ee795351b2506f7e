// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve.reference.impl;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Several references at the same place of an element, seen as one.
 */
public class PsiMultiReference implements PsiPolyVariantReference {
  private final PsiReference[] myReferences;
  private final PsiElement myElement;

  public PsiMultiReference(@NotNull PsiReference[] references, @NotNull PsiElement element) {
    myReferences = references;
    myElement = element;
  }

  @NotNull
  public PsiReference[] getReferences() {
    return myReferences.clone();
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    return myElement;
  }

  /**
   * The range that covers all of the references.
   */
  @NotNull
  @Override
  public TextRange getRangeInElement() {
    // Joins the ranges exactly as each reference reports them, without shifting them into this
    // element; the public class takes the range of the one reference it chooses and shifts that
    // into this element.
    TextRange range = null;
    for (PsiReference reference : myReferences) {
      TextRange own = reference.getRangeInElement();
      range = range == null ? own : range.union(own);
    }
    return range == null ? TextRange.EMPTY_RANGE : range;
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    // Returns the first non-null result in array order; the public class resolves only the one
    // reference it chooses.
    for (PsiReference reference : myReferences) {
      PsiElement resolved = reference.resolve();
      if (resolved != null) return resolved;
    }
    return null;
  }

  @NotNull
  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    List<ResolveResult> results = new ArrayList<>();
    for (PsiReference reference : myReferences) {
      if (reference instanceof PsiPolyVariantReference) {
        Collections.addAll(results, ((PsiPolyVariantReference)reference).multiResolve(incompleteCode));
      }
      else {
        PsiElement resolved = reference.resolve();
        if (resolved != null) results.add(new PsiElementResolveResult(resolved));
      }
    }
    return results.toArray(ResolveResult.EMPTY_ARRAY);
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    return myReferences.length == 0 ? "" : myReferences[0].getCanonicalText();
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    return myReferences.length == 0 ? myElement : myReferences[0].handleElementRename(newElementName);
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return myReferences.length == 0 ? myElement : myReferences[0].bindToElement(element);
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    for (PsiReference reference : myReferences) {
      if (reference.isReferenceTo(element)) return true;
    }
    return false;
  }

  @Override
  public boolean isSoft() {
    for (PsiReference reference : myReferences) {
      if (!reference.isSoft()) return false;
    }
    return true;
  }
}
