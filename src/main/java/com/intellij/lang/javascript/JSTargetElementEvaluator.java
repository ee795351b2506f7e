package com.intellij.lang.javascript;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses the element that navigation and find usages should work on for a JavaScript position.
 */
public final class JSTargetElementEvaluator {
  private JSTargetElementEvaluator() {
  }

  /**
   * A name token stands for the declaration it names, and a reference for what it resolves to
   * when the given reference is that of the element; other elements are taken as they are.
   */
  @NotNull
  public static PsiElement adjustTargetElement(@NotNull PsiElement element, @Nullable PsiReference reference) {
    // Only a reference that belongs to this very element is resolved; an unresolved one falls
    // through to the name check.
    if (reference != null && reference.getElement() == element) {
      PsiElement resolved = reference.resolve();
      if (resolved != null) return resolved;
    }
    // Stops below the file, so a file is never chosen as a declaration even if it owns a name.
    for (PsiElement parent = element.getParent(); parent != null && !(parent instanceof PsiFile); parent = parent.getParent()) {
      if (parent instanceof PsiNameIdentifierOwner) {
        PsiElement nameIdentifier = ((PsiNameIdentifierOwner)parent).getNameIdentifier();
        if (nameIdentifier != null && (nameIdentifier == element || isAncestor(nameIdentifier, element))) return parent;
        // Only the nearest name owner counts; an outer declaration is never reached from inside a
        // nested one.
        break;
      }
    }
    return element;
  }

  private static boolean isAncestor(@NotNull PsiElement ancestor, @NotNull PsiElement element) {
    // Inclusive: isAncestor(x, x) is true.
    for (PsiElement e = element; e != null; e = e.getParent()) {
      if (e == ancestor) return true;
    }
    return false;
  }
}
