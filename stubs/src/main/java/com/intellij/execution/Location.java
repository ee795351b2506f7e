// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Location<E extends PsiElement> {
  @NotNull
  public abstract E getPsiElement();

  @NotNull
  public abstract Project getProject();

  @Nullable
  public VirtualFile getVirtualFile() {
    return getPsiElement().getContainingFile() == null ? null : getPsiElement().getContainingFile().getVirtualFile();
  }

  @Nullable
  public OpenFileDescriptor getOpenFileDescriptor() {
    VirtualFile file = getVirtualFile();
    return file == null ? null : new OpenFileDescriptor(getProject(), file, getPsiElement().getTextOffset());
  }
}
