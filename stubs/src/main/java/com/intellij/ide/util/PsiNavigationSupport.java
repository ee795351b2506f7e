// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import org.jetbrains.annotations.NotNull;

public class PsiNavigationSupport {
  private static final PsiNavigationSupport ourInstance = new PsiNavigationSupport();

  @NotNull
  public static PsiNavigationSupport getInstance() {
    return ourInstance;
  }

  @NotNull
  public Navigatable createNavigatable(@NotNull Project project, @NotNull VirtualFile vFile, int offset) {
    return new OpenFileDescriptor(project, vFile, offset);
  }
}
