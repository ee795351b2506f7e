// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xdebugger;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XDebuggerUtil {
  private static final XDebuggerUtil INSTANCE = new XDebuggerUtil();

  @NotNull
  public static XDebuggerUtil getInstance() {
    return INSTANCE;
  }

  /**
   * The element at the offset of the file, null when the file has no PSI or nothing is there.
   */
  @Nullable
  public PsiElement findContextElement(@NotNull VirtualFile virtualFile, int offset, @NotNull Project project, boolean checkXml) {
    // checkXml is ignored here, unlike the real method.
    if (!virtualFile.isValid()) return null;
    PsiFile file = PsiManager.getInstance(project).findFile(virtualFile);
    return file == null ? null : file.findElementAt(offset);
  }

  /**
   * The position of the element's start, null when the element is not in a file.
   */
  @Nullable
  public XSourcePosition createPositionByElement(@Nullable PsiElement element) {
    PsiFile psiFile = element == null ? null : element.getContainingFile();
    VirtualFile file = psiFile == null ? null : psiFile.getVirtualFile();
    if (file == null) return null;
    Document document = FileDocumentManager.getInstance().getDocument(file);
    int offset = element.getTextOffset();
    int line = document == null || offset > document.getTextLength() ? -1 : document.getLineNumber(offset);
    return new XSourcePosition() {
      @Override
      public int getLine() {
        return line;
      }

      @Override
      public int getOffset() {
        return offset;
      }

      @NotNull
      @Override
      public VirtualFile getFile() {
        return file;
      }

      @NotNull
      @Override
      public Navigatable createNavigatable(@NotNull Project project) {
        return new OpenFileDescriptor(project, file, offset);
      }
    };
  }
}
