// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * One run of local inspections over a file; inspections may keep data in it for the run.
 */
public class LocalInspectionToolSession extends UserDataHolderBase {
  private final PsiFile myFile;

  public LocalInspectionToolSession(@NotNull PsiFile file) {
    myFile = file;
  }

  @NotNull
  public PsiFile getFile() {
    return myFile;
  }
}
