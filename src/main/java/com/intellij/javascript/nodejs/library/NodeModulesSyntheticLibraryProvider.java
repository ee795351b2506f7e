/*
 * Adds extra project libraries for the node_modules directories that the manager says have
 * mappings. The roots are computed under the manager's recursion guard, and a null result becomes
 * an empty collection. Each library is rebuilt as an immutable copy with its invalid source and
 * excluded roots removed, while its exclude condition is kept.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Additional project libraries for node_modules directories that have mappings.
 */
public class NodeModulesSyntheticLibraryProvider extends AdditionalLibraryRootsProvider {

  @NotNull
  @Override
  public Collection<SyntheticLibrary> getAdditionalProjectLibraries(@NotNull Project project) {
    NodeModulesDirectoryManager manager = NodeModulesDirectoryManager.getInstance(project);
    List<SyntheticLibrary> libraries = manager.computeFileIndexExtensionPreventingRecursion(() -> computeRoots(manager));
    // notNullize turns a null from the guarded computation into an empty list.
    return ContainerUtil.notNullize(libraries);
  }

  @NotNull
  private static List<SyntheticLibrary> computeRoots(@NotNull NodeModulesDirectoryManager manager) {
    List<NodeModulesLibraryDirectory> libraryDirs = manager.getNodeModulesDirectories();
    return ContainerUtil.mapNotNull(libraryDirs, libraryDir -> {
      // Directories without mappings map to null, and mapNotNull drops them.
      if (!manager.isLibraryWithMappings(libraryDir)) {
        return null;
      }
      SyntheticLibrary library = libraryDir.getLibrary();
      // Filter invalid roots out.
      Collection<VirtualFile> sourceRoots = library.getSourceRoots();
      // A filtered copy is made only when some root is invalid; otherwise the library's own
      // collection is passed through.
      if (!sourceRoots.stream().allMatch(VirtualFile::isValid)) {
        sourceRoots = ContainerUtil.filter(sourceRoots, root -> root.isValid());
      }
      Set<VirtualFile> excludedRoots = library.getExcludedRoots();
      if (!excludedRoots.stream().allMatch(VirtualFile::isValid)) {
        // Removal works on a copy, so the library's own excluded set is left unchanged.
        excludedRoots = new HashSet<>(excludedRoots);
        excludedRoots.removeIf(file -> !file.isValid());
      }
      // A fresh immutable library is returned, so deleted files are not handed on as roots.
      return SyntheticLibrary.newImmutableLibrary(sourceRoots, excludedRoots, library.getExcludeFileCondition());
    });
  }

}
