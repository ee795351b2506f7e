/*
 * Renames the file that contains a JavaScript class to the name held in myFileName, and the label
 * pairs that name with myEntityName. isAvailable adds to the base check the rule that the file
 * exists on disk and has a parent directory, and that no sibling already carries the target name,
 * so the rename cannot collide. invoke finds the class again and passes its file to the platform
 * rename handler.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSRenameFileToMatchTypeNameIntention extends JSFileNameMismatchIntentionBase {

  @NotNull
  @Override
  public String getText() {
    return JSBundle.message("js.rename.file.to.match.type.name", myFileName, myEntityName);
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("js.rename.file.to.match.type.name.family");
  }

  @Override
  public boolean startInWriteAction() {
    // Returning false keeps the platform from wrapping invoke in a write action, so the rename
    // handler call runs outside one.
    return false;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // These asserts depend on isAvailable having passed for the same element.
    final JSClass ourClass = findClass(element);
    assert ourClass != null;
    final PsiFile file = ourClass.getContainingFile();
    assert file != null;
    final VirtualFile virtualFile = file.getVirtualFile();
    assert virtualFile != null;
    // The file is passed both as the element to rename and as the context element, with myFileName
    // as the new name.
    PsiElementRenameHandler.rename(file, project, file, editor, myFileName);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) {
      return false;
    }
    final PsiFile file = element.getContainingFile();
    if (file == null) return false;
    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return false;
    VirtualFile parent = virtualFile.getParent();
    assert myFileName != null;
    // A null parent directory disables the intention, and so does an existing child that already
    // has the target name.
    return parent != null && parent.findChild(myFileName) == null;
  }
}
