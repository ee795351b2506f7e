// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import org.jetbrains.annotations.NotNull;

public class IdReferenceProvider {
  /**
   * A reference from an id attribute value to itself, so that usages of the id find it.
   */
  public static class GlobalAttributeValueSelfReference extends PsiReferenceBase<PsiElement> {
    public GlobalAttributeValueSelfReference(@NotNull PsiElement element, boolean soft) {
      super(element, soft);
    }

    @NotNull
    @Override
    public PsiElement resolve() {
      return myElement;
    }
  }
}
