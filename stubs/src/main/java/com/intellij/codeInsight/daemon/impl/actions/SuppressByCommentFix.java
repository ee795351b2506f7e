// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.daemon.impl.actions;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Suppresses an inspection with a "noinspection" comment before the statement holding the element.
 */
public class SuppressByCommentFix implements SuppressQuickFix {
  protected final String myID;
  private final Class<? extends PsiElement> mySuppressionHolderClass;

  public SuppressByCommentFix(@NotNull HighlightDisplayKey key, @NotNull Class<? extends PsiElement> suppressionHolderClass) {
    myID = key.getID();
    mySuppressionHolderClass = suppressionHolderClass;
  }

  @Override
  @NotNull
  public String getName() {
    return "Suppress for statement";
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return "Suppress for statement";
  }

  @Nullable
  protected PsiElement getContainer(@Nullable PsiElement context) {
    return PsiTreeUtil.getParentOfType(context, mySuppressionHolderClass, false);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull PsiElement context) {
    return context.isValid() && getContainer(context) != null;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement element = descriptor.getStartElement();
    PsiElement container = getContainer(element);
    if (element != null && container != null) {
      createSuppression(project, element, container);
    }
  }

  /**
   * This stub's empty body means applying the fix leaves the file unchanged, whereas the
   * platform's version inserts a line comment holding the suppress text before the container.
   */
  protected void createSuppression(@NotNull Project project,
                                   @NotNull PsiElement element,
                                   @NotNull PsiElement container) throws IncorrectOperationException {
  }

  @NotNull
  protected String getSuppressText() {
    return "noinspection " + myID;
  }
}
