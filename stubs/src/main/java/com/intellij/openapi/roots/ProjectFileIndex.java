// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * The stand-in has no project model: a project opened at a folder has that folder as its one content root, and no
 * file is in sources or libraries.
 */
public interface ProjectFileIndex {
  @NotNull
  static ProjectFileIndex getInstance(@NotNull Project project) {
    VirtualFile folder = project.getBaseDir();
    return new ProjectFileIndex() {
      @Override
      public VirtualFile getContentRootForFile(@NotNull VirtualFile file, boolean honorExclusion) {
        // honorExclusion is ignored, since nothing is ever excluded here.
        return folder != null && VfsUtilCore.isAncestor(folder, file, false) ? folder : null;
      }
    };
  }

  final class SERVICE {
    private SERVICE() {
    }

    @NotNull
    public static ProjectFileIndex getInstance(@NotNull Project project) {
      return ProjectFileIndex.getInstance(project);
    }
  }

  default boolean isInContent(@NotNull VirtualFile file) {
    return getContentRootForFile(file) != null;
  }

  default boolean isInSource(@NotNull VirtualFile file) {
    return false;
  }

  default boolean isInLibrary(@NotNull VirtualFile file) {
    return false;
  }

  default boolean isExcluded(@NotNull VirtualFile file) {
    return false;
  }

  @Nullable
  default Module getModuleForFile(@NotNull VirtualFile file) {
    // Always null, even for a file inside the content root, unlike the IDE, which gives the module
    // that owns the file.
    return null;
  }

  @Nullable
  default Module getModuleForFile(@NotNull VirtualFile file, boolean honorExclusion) {
    return null;
  }

  @Nullable
  default VirtualFile getContentRootForFile(@NotNull VirtualFile file) {
    return getContentRootForFile(file, true);
  }

  @Nullable
  default VirtualFile getContentRootForFile(@NotNull VirtualFile file, boolean honorExclusion) {
    return null;
  }

  @Nullable
  default VirtualFile getSourceRootForFile(@NotNull VirtualFile file) {
    return null;
  }

  @NotNull
  default List<OrderEntry> getOrderEntriesForFile(@NotNull VirtualFile file) {
    return Collections.emptyList();
  }

  default boolean iterateContentUnderDirectory(@NotNull VirtualFile dir, @NotNull ContentIterator processor) {
    return iterateContentUnderDirectory(dir, processor, null);
  }

  default boolean iterateContentUnderDirectory(@NotNull VirtualFile dir, @NotNull ContentIterator processor,
                                               @Nullable VirtualFileFilter customFilter) {
    // Returns true without calling the processor at all, whereas the IDE visits each content file
    // under dir.
    return true;
  }
}
