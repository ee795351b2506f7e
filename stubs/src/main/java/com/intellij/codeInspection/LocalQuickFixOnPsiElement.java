// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A local fix bound to the elements it was made for (kept through smart pointers) rather than to the problem descriptor.
 */
public abstract class LocalQuickFixOnPsiElement implements LocalQuickFix {
  protected final SmartPsiElementPointer<PsiElement> myStartElement;
  protected final SmartPsiElementPointer<PsiElement> myEndElement;

  protected LocalQuickFixOnPsiElement(@Nullable PsiElement element) {
    this(element, element);
  }

  protected LocalQuickFixOnPsiElement(@Nullable PsiElement startElement, @Nullable PsiElement endElement) {
    myStartElement = startElement == null ? null : SmartPointerManager.createPointer(startElement);
    myEndElement = endElement == null ? null : SmartPointerManager.createPointer(endElement);
  }

  @Override
  @NotNull
  public String getName() {
    return getText();
  }

  @NotNull
  public abstract String getText();

  @Nullable
  public PsiElement getStartElement() {
    PsiElement element = myStartElement == null ? null : myStartElement.getElement();
    return element != null && element.isValid() ? element : null;
  }

  @Nullable
  public PsiElement getEndElement() {
    PsiElement element = myEndElement == null ? null : myEndElement.getElement();
    return element != null && element.isValid() ? element : null;
  }

  /**
   * Whether the fix's elements are still there and valid.
   */
  public boolean isAvailable() {
    return getStartElement() != null && getEndElement() != null;
  }

  public boolean isAvailable(@NotNull Project project,
                             @NotNull PsiFile file,
                             @NotNull PsiElement startElement,
                             @NotNull PsiElement endElement) {
    return true;
  }

  public abstract void invoke(@NotNull Project project,
                              @NotNull PsiFile file,
                              @NotNull PsiElement startElement,
                              @NotNull PsiElement endElement);

  /**
   * Runs the fix on its own elements when they are still valid and the fix is available there.
   */
  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement startElement = getStartElement();
    PsiElement endElement = getEndElement();
    if (startElement == null || endElement == null) {
      return;
    }
    // a fix on a directory (one that creates a file in it) works from the file of the problem
    PsiFile file = startElement instanceof PsiDirectory ? descriptor.getPsiElement().getContainingFile() : startElement.getContainingFile();
    if (file == null) {
      return;
    }
    if (isAvailable(project, file, startElement, endElement)) {
      invoke(project, file, startElement, endElement);
    }
  }
}
