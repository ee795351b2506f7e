// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * A suppress intention that runs a suppress fix.
 */
public class SuppressIntentionActionFromFix extends SuppressIntentionAction {
  private final SuppressQuickFix myFix;

  private SuppressIntentionActionFromFix(@NotNull SuppressQuickFix fix) {
    myFix = fix;
  }

  @NotNull
  public static SuppressIntentionAction convertBatchToSuppressIntentionAction(@NotNull SuppressQuickFix fix) {
    return new SuppressIntentionActionFromFix(fix);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    return myFix.isAvailable(project, element);
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    myFix.applyFix(project, new ProblemDescriptorBase(element, element, "", null, ProblemHighlightType.INFORMATION, false, null, true));
  }

  @Override
  @NotNull
  public String getText() {
    return myFix.getName();
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return myFix.getFamilyName();
  }

  @Override
  public boolean startInWriteAction() {
    return myFix.startInWriteAction();
  }
}
