// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.jetbrains.debugger;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a visitor on the PSI element at a source position.
 */
public final class PsiVisitors {
  private PsiVisitors() {
  }

  public interface Visitor<RESULT> {
    RESULT visit(@NotNull XSourcePosition position, @NotNull PsiElement element, int positionOffset, @NotNull Document document);
  }

  /**
   * Gives the visitor the first element that is not white space from the position on (the start of its line when the
   * position has no offset); the default result when the file, its document or such an element is missing.
   */
  public static <RESULT> RESULT visit(@NotNull XSourcePosition position, @NotNull Project project,
                                      @NotNull Visitor<RESULT> visitor, RESULT defaultResult) {
    return ReadAction.compute(() -> {
      VirtualFile file = position.getFile();
      PsiFile psiFile = file.isValid() ? PsiManager.getInstance(project).findFile(file) : null;
      Document document = psiFile == null ? null : PsiDocumentManager.getInstance(project).getDocument(psiFile);
      if (document == null || position.getLine() < 0 || position.getLine() >= document.getLineCount()) {
        return defaultResult;
      }
      int offset = position.getOffset() >= 0 ? position.getOffset() : document.getLineStartOffset(position.getLine());
      int lineEnd = document.getLineEndOffset(position.getLine());
      PsiElement element = null;
      while (offset <= lineEnd) {
        element = psiFile.findElementAt(offset);
        if (element == null || !(element instanceof PsiWhiteSpace)) break;
        offset = element.getTextRange().getEndOffset();
      }
      return element == null ? defaultResult : visitor.visit(position, element, offset, document);
    });
  }
}
