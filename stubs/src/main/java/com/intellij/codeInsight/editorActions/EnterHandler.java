// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.editorActions;

import com.intellij.lang.Language;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enter in the editor.
 */
public final class EnterHandler {
  private EnterHandler() {
  }

  /**
   * The language at the caret of the editor in the data context: that of the element that holds the token there, as a
   * token may be shared by several languages; the file's language when there is no editor or nothing at the caret.
   */
  @Nullable
  public static Language getLanguage(@NotNull DataContext dataContext) {
    PsiFile file = CommonDataKeys.PSI_FILE.getData(dataContext);
    if (file == null) return null;
    Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    PsiElement element = editor == null ? null : file.findElementAt(editor.getCaretModel().getOffset());
    if (element != null && element.getFirstChild() == null && element.getParent() != null) element = element.getParent();
    return element == null ? file.getLanguage() : element.getLanguage();
  }
}
