// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.search;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Files by file type. Nothing is indexed here: the files of the type are looked for under the folder of the
 * scope's project on disk, among those that the scope holds.
 */
public final class FileTypeIndex {
  private FileTypeIndex() {
  }

  @NotNull
  public static Collection<VirtualFile> getFiles(@NotNull FileType fileType, @NotNull GlobalSearchScope scope) {
    List<VirtualFile> result = new ArrayList<>();
    processFiles(fileType, result::add, scope);
    return result;
  }

  public static boolean containsFileOfType(@NotNull FileType type, @NotNull GlobalSearchScope scope) {
    return !processFiles(type, file -> false, scope);
  }

  public static boolean processFiles(@NotNull FileType fileType, @NotNull Processor<? super VirtualFile> processor, @NotNull GlobalSearchScope scope) {
    Project project = scope.getProject();
    VirtualFile folder = project == null ? null : project.getBaseDir();
    // Without a project or base folder nothing is found, whereas the host asks its index, which
    // also covers files outside the project folder.
    return folder == null || VfsUtilCore.iterateChildrenRecursively(folder, null, file ->
      file.isDirectory() || !fileType.equals(file.getFileType()) || !scope.contains(file) || processor.process(file));
  }
}
