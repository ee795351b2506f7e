// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find.findUsages;

import com.intellij.navigation.ItemPresentation;
import com.intellij.navigation.NavigationItem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.usages.PsiElementUsageTarget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A usage target for a PSI element.
 */
public class PsiElement2UsageTargetAdapter implements PsiElementUsageTarget {
  /**
   * This stub holds the element itself; IntelliJ keeps a smart pointer.
   */
  private final PsiElement myElement;

  public PsiElement2UsageTargetAdapter(@NotNull PsiElement element) {
    myElement = element;
  }

  @Override
  public PsiElement getElement() {
    return myElement;
  }

  @Nullable
  @Override
  public String getName() {
    return myElement instanceof PsiNamedElement ? ((PsiNamedElement)myElement).getName() : null;
  }

  @Nullable
  @Override
  public ItemPresentation getPresentation() {
    return myElement instanceof NavigationItem ? ((NavigationItem)myElement).getPresentation() : null;
  }
}
