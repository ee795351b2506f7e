// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

/**
 * Makes files writable before they are changed (e.g. checks them out); here every file may be written.
 */
public class FileModificationService {
  private static final FileModificationService ourInstance = new FileModificationService();

  public static FileModificationService getInstance() {
    return ourInstance;
  }

  /**
   * Whether the elements' files may be changed: they must still be valid.
   */
  public boolean preparePsiElementsForWrite(@Nullable PsiElement... elements) {
    if (elements == null) {
      return true;
    }
    for (PsiElement element : elements) {
      if (element != null && !element.isValid()) {
        return false;
      }
    }
    return true;
  }

  public boolean prepareFileForWrite(@Nullable PsiFile file) {
    return preparePsiElementsForWrite(file);
  }
}
