// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.intention;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action that may change files: whether it runs inside a write action, and which element it makes writable.
 */
public interface FileModifier {
  default boolean startInWriteAction() {
    return true;
  }

  @Nullable
  default PsiElement getElementToMakeWritable(@NotNull PsiFile currentFile) {
    return currentFile;
  }
}
