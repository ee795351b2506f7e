// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.execution.filters;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/**
 * A console link to a position in a file.
 */
public class OpenFileHyperlinkInfo implements FileHyperlinkInfo {
  private final OpenFileDescriptor myDescriptor;

  public OpenFileHyperlinkInfo(@NotNull OpenFileDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  public OpenFileHyperlinkInfo(@NotNull Project project, @NotNull VirtualFile file, int documentLine, int documentColumn) {
    this(new OpenFileDescriptor(project, file, documentLine, documentColumn));
  }

  public OpenFileHyperlinkInfo(@NotNull Project project, @NotNull VirtualFile file, int documentLine) {
    this(project, file, documentLine, 0);
  }

  @Override
  public OpenFileDescriptor getDescriptor() {
    return myDescriptor;
  }

  @Override
  public void navigate(Project project) {
    myDescriptor.navigate(true);
  }
}
