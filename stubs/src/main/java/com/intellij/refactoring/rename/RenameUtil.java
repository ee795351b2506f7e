// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.rename;

import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RenameUtil {
  private RenameUtil() {
  }

  /**
   * Whether the name is an identifier of the element's language.
   */
  public static boolean isValidName(@NotNull Project project, @NotNull PsiElement psiElement, @Nullable String newName) {
    if (newName == null || newName.isEmpty()) return false;
    NamesValidator validator = LanguageNamesValidation.INSTANCE.forLanguage(psiElement.getLanguage());
    return validator == null || validator.isIdentifier(newName, project);
  }
}
