// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PsiUtilBase extends PsiUtilCore {
  /**
   * The virtual file of a file or directory element.
   */
  @Nullable
  public static VirtualFile asVirtualFile(@Nullable PsiElement element) {
    if (element instanceof PsiFileSystemItem) {
      PsiFileSystemItem item = (PsiFileSystemItem)element;
      return item.isValid() ? item.getVirtualFile() : null;
    }
    return null;
  }

  @Nullable
  public static PsiFile getPsiFileInEditor(@NotNull Editor editor, @NotNull Project project) {
    // Unlike IntelliJ, this always returns the document's own file and ignores the language at the
    // caret.
    return PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
  }
}
