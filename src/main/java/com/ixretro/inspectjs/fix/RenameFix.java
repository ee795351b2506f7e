package com.ixretro.inspectjs.fix;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.ixretro.inspectjs.InspectionJSFix;

import org.jetbrains.annotations.NotNull;

/**
 * Starts renaming the element whose name was reported.
 */
public class RenameFix extends InspectionJSFix {
  @Override
  @NotNull
  public String getFamilyName() {
    return "Rename";
  }

  @Override
  public boolean startInWriteAction() {
    // Renaming opens its own dialog and runs its own write actions.
    return false;
  }

  @Override
  protected void doFix(Project project, ProblemDescriptor descriptor) {
    final PsiElement nameElement = descriptor.getPsiElement();
    // The problem is reported on the name identifier; the element to rename is its owner.
    final PsiNamedElement elementToRename = PsiTreeUtil.getNonStrictParentOfType(nameElement, PsiNamedElement.class);
    if (elementToRename == null) return;
    // The element is passed both as the element to rename and as the context element.
    PsiElementRenameHandler.invoke(elementToRename, project, elementToRename, null);
  }
}
