// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A usage of an element that is being moved or renamed.
 */
public class MoveRenameUsageInfo extends UsageInfo {
  private final PsiElement myReferencedElement;

  public MoveRenameUsageInfo(@NotNull PsiReference reference, @Nullable PsiElement referencedElement) {
    super(reference);
    myReferencedElement = referencedElement;
  }

  @Nullable
  public PsiElement getReferencedElement() {
    return myReferencedElement;
  }
}
