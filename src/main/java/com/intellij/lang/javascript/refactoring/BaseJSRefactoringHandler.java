package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.RefactoringActionHandler;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the class refactorings (pull up, extract superclass or interface): invoked from the
 * editor it takes the element at the caret and goes on as if that element had been chosen.
 */
public abstract class BaseJSRefactoringHandler implements RefactoringActionHandler {
  private final String myRefactoringName;
  private final String myCannotRefactorReason;

  protected BaseJSRefactoringHandler(@NotNull String refactoringName, @NotNull String cannotRefactorReason) {
    myRefactoringName = refactoringName;
    myCannotRefactorReason = cannotRefactorReason;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, DataContext dataContext) {
    // Without an editor or a file there is no caret, so the same error is shown as for a caret on
    // nothing.
    PsiElement element = editor != null && file != null ? findElementAtCaret(editor, file) : null;
    if (element == null) {
      String message = RefactoringBundle.getCannotRefactorMessage(myCannotRefactorReason);
      CommonRefactoringUtil.showErrorHint(project, editor, message, myRefactoringName, null);
      return;
    }
    // The element may be a leaf token rather than a class. The array form of invoke has to cope
    // with that.
    invoke(project, new PsiElement[]{element}, dataContext);
  }

  @Nullable
  private static PsiElement findElementAtCaret(@NotNull Editor editor, @NotNull PsiFile file) {
    int offset = editor.getCaretModel().getOffset();
    PsiElement element = file.findElementAt(offset);
    // At the end of a word the caret is followed by whitespace: the word before it is meant.
    if ((element == null || element instanceof PsiWhiteSpace) && offset > 0) {
      // The element before the caret is taken only when it is not whitespace too; otherwise the
      // original, possibly null, element stays.
      PsiElement before = file.findElementAt(offset - 1);
      if (before != null && !(before instanceof PsiWhiteSpace)) element = before;
    }
    return element;
  }

  /**
   * The class the element is, or is inside of; null outside classes.
   */
  @Nullable
  protected static JSClass getClass(@Nullable PsiElement element) {
    // Non-strict: a class passed in is returned itself.
    return PsiTreeUtil.getNonStrictParentOfType(element, JSClass.class);
  }

  @NotNull
  protected String getRefactoringName() {
    return myRefactoringName;
  }
}
