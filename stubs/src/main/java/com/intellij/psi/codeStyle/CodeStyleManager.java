// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.codeStyle;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import org.jetbrains.annotations.NotNull;

/**
 * The formatter is not rebuilt in the stand-in: formatting leaves the text as it is.
 */
public class CodeStyleManager {
  private final Project myProject;

  protected CodeStyleManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static CodeStyleManager getInstance(@NotNull Project project) {
    return new CodeStyleManager(project);
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public PsiElement reformat(@NotNull PsiElement element) throws IncorrectOperationException {
    // Returns the element unformatted here, while the platform reformats it first.
    return element;
  }

  @NotNull
  public PsiElement reformat(@NotNull PsiElement element, boolean canChangeWhiteSpacesOnly) throws IncorrectOperationException {
    return element;
  }

  public PsiElement reformatRange(@NotNull PsiElement element, int startOffset, int endOffset) throws IncorrectOperationException {
    return element;
  }

  public void reformatText(@NotNull PsiFile file, int startOffset, int endOffset) throws IncorrectOperationException {
  }

  public void reformatNewlyAddedElement(@NotNull ASTNode block, @NotNull ASTNode addedElement) throws IncorrectOperationException {
  }

  public int adjustLineIndent(@NotNull PsiFile file, int offset) throws IncorrectOperationException {
    // Changes no indent here and returns the offset unchanged.
    return offset;
  }

  public void performActionWithFormatterDisabled(@NotNull Runnable r) {
    r.run();
  }
}
