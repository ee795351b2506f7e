// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.findUsages;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;

/**
 * The name by which an element is described to the user.
 */
public final class DescriptiveNameUtil {
  private DescriptiveNameUtil() {
  }

  /**
   * The platform asks the language's find usages provider for the name; this stub only reads the
   * element's own name.
   */
  @NotNull
  public static String getDescriptiveName(@NotNull PsiElement psiElement) {
    if (psiElement instanceof PsiNamedElement) {
      String name = ((PsiNamedElement)psiElement).getName();
      if (name != null) return name;
    }
    return psiElement.toString();
  }
}
