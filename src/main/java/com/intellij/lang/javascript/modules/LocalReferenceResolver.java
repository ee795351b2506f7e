package com.intellij.lang.javascript.modules;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether a name resolves inside its own file; such a name is declared locally and needs no
 * import, even when the resolve result is not a valid one.
 */
public class LocalReferenceResolver {
  @NotNull private final PsiFile myFile;

  public LocalReferenceResolver(@NotNull PsiFile file) {
    // Comparing original files makes a non-physical copy of the file count as the file itself.
    myFile = file.getOriginalFile();
  }

  public boolean checkResolveResults(@NotNull ResolveResult[] resolveResults) {
    for (ResolveResult result : resolveResults) {
      PsiElement element = result.getElement();
      // Whether the result is valid is not checked, only whether the element still is.
      if (element == null || !element.isValid()) continue;
      PsiFile file = element.getContainingFile();
      if (file != null && myFile.equals(file.getOriginalFile())) {
        return true;
      }
    }
    return false;
  }
}
