// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.resolve;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public class FileContextUtil {
  /**
   * The element a non-physical or injected file stands in, or null for a plain file.
   */
  @Nullable
  public static PsiElement getFileContext(@Nullable PsiFile file) {
    return file == null ? null : file.getContext();
  }
}
