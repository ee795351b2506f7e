/*
 * An intention that opens a linter config file in the editor. When a property name has been set,
 * it instead navigates to that property inside the file. It runs outside a write action.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JSLinterEditConfigFileAction extends IntentionActionWithTimeout implements Iconable {
  protected final VirtualFile myVirtualFile;
  private final Icon myIcon;
  /**
   * Null means the whole file is opened rather than one property.
   */
  private String myProperty;

  public JSLinterEditConfigFileAction(@NotNull VirtualFile virtualFile) {
    super(50);
    myVirtualFile = virtualFile;
    // The icon is read once from the file's type when the action is built.
    myIcon = virtualFile.getFileType().getIcon();
  }

  /**
   * Optional.
   */
  public void setProperty(String property) {
    myProperty = property;
  }

  @Override
  public Icon getIcon(@IconFlags int flags) {
    return myIcon;
  }

  @NotNull
  public String getText() {
    // For property "semi" and file ".eslintrc" the text is "Edit semi in .eslintrc"; with no
    // property it is "Edit .eslintrc".
    return myProperty != null ? ("Edit " + myProperty + " in " + myVirtualFile.getName()) : ("Edit " + myVirtualFile.getName());
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getText();
  }

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, final PsiFile file) {
    // Availability depends only on whether the virtual file is still valid; the project, editor
    // and file arguments are ignored.
    return myVirtualFile.isValid();
  }

  @Override
  public void invokeReally(@NotNull final Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
    if (myProperty != null) {
      NavigateToPropertyInConfig.navigate(project, myVirtualFile, myProperty);
    }
    else {
      FileEditorManager fem = FileEditorManager.getInstance(project);
      fem.openFile(myVirtualFile, true);
    }
  }

  @Override
  public boolean startInWriteAction() {
    // Opening or navigating only moves the editor and changes no document, so no write lock is
    // requested.
    return false;
  }
}
