// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiLocation<E extends PsiElement> extends Location<E> {
  private final E myPsiElement;
  private final Project myProject;

  public PsiLocation(@NotNull Project project, @NotNull E psiElement) {
    myProject = project;
    myPsiElement = psiElement;
  }

  public PsiLocation(@NotNull E psiElement) {
    this(psiElement.getProject(), psiElement);
  }

  @NotNull
  @Override
  public E getPsiElement() {
    return myPsiElement;
  }

  @NotNull
  @Override
  public Project getProject() {
    return myProject;
  }

  @Nullable
  public static <T extends PsiElement> Location<T> fromPsiElement(@Nullable T element) {
    if (element == null) {
      return null;
    }
    return new PsiLocation<>(element);
  }
}
