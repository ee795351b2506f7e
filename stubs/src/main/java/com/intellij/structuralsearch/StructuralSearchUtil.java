// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.structuralsearch;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;
import org.jetbrains.annotations.Nullable;

public final class StructuralSearchUtil {
  private StructuralSearchUtil() {
  }

  /**
   * The declaration an identifier names, or the element itself when it is not a name identifier.
   */
  @Nullable
  public static PsiElement getParentIfIdentifier(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    PsiElement parent = element.getParent();
    if (parent instanceof PsiNameIdentifierOwner && ((PsiNameIdentifierOwner)parent).getNameIdentifier() == element) {
      return parent;
    }
    return element;
  }
}
