// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * No file chooser is shown: nothing is ever chosen.
 */
public final class FileChooser {
  private FileChooser() {
  }

  @Nullable
  public static VirtualFile chooseFile(@NotNull FileChooserDescriptor descriptor,
                                       @Nullable Project project,
                                       @Nullable VirtualFile toSelect) {
    return null;
  }

  public static void chooseFiles(@NotNull FileChooserDescriptor descriptor,
                                 @Nullable Project project,
                                 @Nullable VirtualFile toSelect,
                                 @NotNull Consumer<? super List<VirtualFile>> callback) {
  }
}
