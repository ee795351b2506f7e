// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.refactoring.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.Collections;

/**
 * Refactoring helpers for error reporting, capitalization and write checks; outside unit-test mode
 * both error methods in this stub do nothing, while the IDE shows the user a hint or a dialog.
 */
public final class CommonRefactoringUtil {
  private CommonRefactoringUtil() {
  }

  /**
   * Tells the user why a refactoring cannot run. In tests the message is thrown instead; there is
   * no window to show it in otherwise.
   */
  public static void showErrorHint(@NotNull Project project, @Nullable Editor editor, @NotNull String message, @NotNull String title, @Nullable String helpId) {
    if (ApplicationManager.getApplication().isUnitTestMode()) throw new RefactoringErrorHintException(message);
  }

  public static void showErrorMessage(@NotNull String title, @NotNull String message, @Nullable String helpId, @NotNull Project project) {
    if (ApplicationManager.getApplication().isUnitTestMode()) throw new RuntimeException(message);
  }

  /**
   * The text with its first letter in upper case.
   */
  @NotNull
  public static String capitalize(@NotNull String text) {
    return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
  }

  public static boolean checkReadOnlyStatus(@NotNull PsiElement element) {
    return checkReadOnlyStatus(element.getProject(), Collections.singletonList(element), false);
  }

  public static boolean checkReadOnlyStatus(@NotNull Project project, @NotNull PsiElement element) {
    return checkReadOnlyStatus(project, Collections.singletonList(element), false);
  }

  /**
   * This stub ignores notifyOnFail, and its checks only test whether files are writable, while the
   * IDE asks to make read-only files writable and reports any failure.
   */
  public static boolean checkReadOnlyStatusRecursively(@NotNull Project project, @NotNull Collection<? extends PsiElement> elements, boolean notifyOnFail) {
    return checkReadOnlyStatus(project, elements, true);
  }

  /**
   * Whether the files of the elements (and, recursively, of directories) can be written.
   */
  private static boolean checkReadOnlyStatus(@NotNull Project project, @NotNull Collection<? extends PsiElement> elements, boolean recursively) {
    for (PsiElement element : elements) {
      VirtualFile file = element instanceof PsiFileSystemItem ? ((PsiFileSystemItem)element).getVirtualFile() : fileOf(element);
      if (file != null && !isWritable(file, recursively)) return false;
    }
    return true;
  }

  @Nullable
  private static VirtualFile fileOf(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    return file == null ? null : file.getVirtualFile();
  }

  private static boolean isWritable(@NotNull VirtualFile file, boolean recursively) {
    if (!file.isWritable()) return false;
    if (recursively && file.isDirectory()) {
      for (VirtualFile child : file.getChildren()) {
        if (!isWritable(child, true)) return false;
      }
    }
    return true;
  }

  public static class RefactoringErrorHintException extends RuntimeException {
    public RefactoringErrorHintException(@NotNull String message) {
      super(message);
    }
  }
}
