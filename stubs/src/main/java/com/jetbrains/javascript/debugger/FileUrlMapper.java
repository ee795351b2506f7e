// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.javascript.debugger;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Url;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * Maps the project's files to the URLs a debuggee loads them from, and back.
 */
public abstract class FileUrlMapper {
  public static final ExtensionPointName<FileUrlMapper> EP_NAME = ExtensionPointName.create("com.jetbrains.fileUrlMapper");

  @NotNull
  public abstract List<Url> getUrls(@NotNull VirtualFile file, @NotNull Project project, @Nullable String currentAuthority);

  @Nullable
  public abstract VirtualFile getFile(@NotNull Url url, @NotNull Project project, @Nullable Url requestor);
}
