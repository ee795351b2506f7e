// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.util.Processor;
import com.intellij.util.indexing.IdFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Files by name. Nothing is indexed here: the files of the name are looked for under the project's folder on
 * disk, among those that the scope holds.
 */
public final class FilenameIndex {
  private FilenameIndex() {
  }

  @NotNull
  public static Collection<VirtualFile> getVirtualFilesByName(@NotNull Project project, @NotNull String name, @NotNull GlobalSearchScope scope) {
    return getVirtualFilesByName(project, name, true, scope);
  }

  @NotNull
  public static Collection<VirtualFile> getVirtualFilesByName(@NotNull Project project,
                                                              @NotNull String name,
                                                              boolean caseSensitively,
                                                              @NotNull GlobalSearchScope scope) {
    List<VirtualFile> result = new ArrayList<>();
    VirtualFile folder = project.getBaseDir();
    if (folder == null) return result;
    VfsUtilCore.iterateChildrenRecursively(folder, null, file -> {
      if (!file.isDirectory() && (caseSensitively ? name.equals(file.getName()) : name.equalsIgnoreCase(file.getName())) &&
          scope.contains(file)) {
        result.add(file);
      }
      return true;
    });
    return result;
  }

  @NotNull
  public static PsiFile[] getFilesByName(@NotNull Project project, @NotNull String name, @NotNull GlobalSearchScope scope) {
    List<PsiFile> result = new ArrayList<>();
    processFilesByName(name, false, file -> result.add((PsiFile)file), scope, project, null);
    return result.toArray(PsiFile.EMPTY_ARRAY);
  }

  /**
   * Hands the processor the directories of the name, or the files of the name when {@code directories} is false.
   */
  public static boolean processFilesByName(@NotNull String name,
                                           boolean directories,
                                           @NotNull Processor<? super PsiFileSystemItem> processor,
                                           @NotNull GlobalSearchScope scope,
                                           @NotNull Project project,
                                           @Nullable IdFilter idFilter) {
    VirtualFile folder = project.getBaseDir();
    if (folder == null) return true;
    PsiManager manager = PsiManager.getInstance(project);
    // The idFilter is ignored here, whereas the host uses it to narrow the files it hands on.
    return VfsUtilCore.iterateChildrenRecursively(folder, null, file -> {
      if (file.isDirectory() != directories || !name.equals(file.getName()) || !scope.contains(file)) return true;
      PsiFileSystemItem item = directories ? manager.findDirectory(file) : manager.findFile(file);
      return item == null || processor.process(item);
    });
  }
}
