// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.find.findUsages;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the usages of an element and of its secondary elements.
 */
public class FindUsagesHandler {
  /**
   * The handler that finds nothing: returned when the search was cancelled.
   */
  public static final FindUsagesHandler NULL_HANDLER = new FindUsagesHandler();

  private final PsiElement myPsiElement;

  protected FindUsagesHandler(@NotNull PsiElement psiElement) {
    myPsiElement = psiElement;
  }

  private FindUsagesHandler() {
    myPsiElement = null;
  }

  public final PsiElement getPsiElement() {
    return myPsiElement;
  }

  @NotNull
  public final Project getProject() {
    return myPsiElement.getProject();
  }

  public PsiElement @NotNull [] getPrimaryElements() {
    return myPsiElement == null ? PsiElement.EMPTY_ARRAY : new PsiElement[]{myPsiElement};
  }

  public PsiElement @NotNull [] getSecondaryElements() {
    return PsiElement.EMPTY_ARRAY;
  }

  @NotNull
  public FindUsagesOptions getFindUsagesOptions(@Nullable DataContext dataContext) {
    return new FindUsagesOptions(getProject());
  }

  protected boolean isSearchForTextOccurrencesAvailable(@NotNull PsiElement psiElement, boolean isSingleFile) {
    return false;
  }
}
