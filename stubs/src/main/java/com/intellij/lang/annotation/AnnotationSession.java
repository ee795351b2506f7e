// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.annotation;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * One pass of annotating a file; annotators may keep data in it for the pass.
 */
public class AnnotationSession extends UserDataHolderBase {
  private final PsiFile myFile;

  public AnnotationSession(@NotNull PsiFile file) {
    myFile = file;
  }

  @NotNull
  public PsiFile getFile() {
    return myFile;
  }
}
