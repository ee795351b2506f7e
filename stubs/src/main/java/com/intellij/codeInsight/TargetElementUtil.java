// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the element the caret stands for: the target of the reference under it, or the element it names.
 */
public final class TargetElementUtil {
  public static final int REFERENCED_ELEMENT_ACCEPTED = 0x01;
  public static final int ELEMENT_NAME_ACCEPTED = 0x02;

  private TargetElementUtil() {
  }

  @Nullable
  public static PsiReference findReference(@NotNull Editor editor) {
    PsiFile file = getFile(editor);
    return file == null ? null : file.findReferenceAt(editor.getCaretModel().getOffset());
  }

  @Nullable
  public static PsiElement findTargetElement(@NotNull Editor editor, int flags) {
    PsiFile file = getFile(editor);
    if (file == null) {
      return null;
    }
    int offset = editor.getCaretModel().getOffset();
    if ((flags & REFERENCED_ELEMENT_ACCEPTED) != 0) {
      // This stub looks up the reference only at the caret offset, while IntelliJ also tries the
      // offset before it when the caret stands just after an identifier.
      PsiReference reference = file.findReferenceAt(offset);
      PsiElement resolved = reference == null ? null : reference.resolve();
      if (resolved != null) {
        return resolved;
      }
    }
    if ((flags & ELEMENT_NAME_ACCEPTED) != 0) {
      PsiElement element = file.findElementAt(offset);
      if (element == null && offset > 0) {
        element = file.findElementAt(offset - 1);
      }
      PsiElement parent = element == null ? null : element.getParent();
      if (parent instanceof PsiNameIdentifierOwner && ((PsiNameIdentifierOwner)parent).getNameIdentifier() == element) {
        return parent;
      }
    }
    return null;
  }

  @Nullable
  private static PsiFile getFile(@NotNull Editor editor) {
    Project project = editor.getProject();
    return project == null ? null : PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
  }
}
