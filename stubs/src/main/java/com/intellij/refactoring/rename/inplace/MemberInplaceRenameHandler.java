// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.rename.inplace;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.refactoring.rename.RenameHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renames a member in the editor when the element at the caret allows it.
 */
public class MemberInplaceRenameHandler implements RenameHandler {
  @Override
  public boolean isAvailableOnDataContext(@NotNull DataContext dataContext) {
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
    return editor != null && file != null && isAvailable(CommonDataKeys.PSI_ELEMENT.getData(dataContext), editor, file);
  }

  protected boolean isAvailable(@Nullable PsiElement element, @NotNull Editor editor, @NotNull PsiFile file) {
    // This stub checks only the element's type. The IDE's handler also requires in-place renaming
    // to be enabled in the editor settings.
    return element instanceof PsiNameIdentifierOwner;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, PsiFile file, @Nullable DataContext dataContext) {
    PsiElement element = dataContext == null ? null : CommonDataKeys.PSI_ELEMENT.getData(dataContext);
    if (editor != null && element instanceof PsiNameIdentifierOwner) {
      createMemberRenamer(element, (PsiNameIdentifierOwner)element, editor).performInplaceRename();
    }
  }

  @Override
  public void invoke(@NotNull Project project, PsiElement @NotNull [] elements, @Nullable DataContext dataContext) {
  }

  @NotNull
  protected MemberInplaceRenamer createMemberRenamer(@NotNull PsiElement element,
                                                     @NotNull PsiNameIdentifierOwner elementToRename,
                                                     @NotNull Editor editor) {
    return new MemberInplaceRenamer(elementToRename, element, editor);
  }
}
