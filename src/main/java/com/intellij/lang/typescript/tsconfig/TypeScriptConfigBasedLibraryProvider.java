/*
 * Contributes at most one synthetic library to the project, built from the extra roots that
 * TypeScriptExcludeManager reports, and asks the platform to watch those same roots. Both entry
 * points go through getAdditionalRoots, so they always agree. That method yields nothing unless
 * the project's library mappings associate the "tsconfig$paths" library with the project and a
 * manager instance exists. The nested library hands back the roots it was built with, treats every
 * instance as equal, and excludes node_modules directories and non-typing files from its content.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSSyntheticLibraryProvider;
import com.intellij.lang.javascript.modules.NodeModulesIndexableFileNamesProvider;
import com.intellij.lang.typescript.settings.exclude.TypeScriptExcludeManager;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.libraries.ScriptingLibraryManager;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;

import java.util.Collection;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptConfigBasedLibraryProvider extends AdditionalLibraryRootsProvider implements JSSyntheticLibraryProvider {

  @NotNull
  @Override
  public Collection<SyntheticLibrary> getAdditionalProjectLibraries(@NotNull Project project) {
    Collection<VirtualFile> roots = getAdditionalRoots(project);

    // With no roots, no library is offered at all, rather than an empty one.
    if (roots.isEmpty()) return ContainerUtil.emptyList();

    // The roots collection is passed in as returned by the manager, so the library reflects
    // exactly what getAdditionalRoots produced for this call.
    final SyntheticLibrary library = new TypeScriptConfigBasedSyntheticLibraryProvider(roots);

    return ContainerUtil.createMaybeSingletonList(library);
  }

  @NotNull
  @Override
  public Collection<VirtualFile> getRootsToWatch(@NotNull Project project) {
    // Same source as the library roots, so a change under any of them is seen even while the
    // library is missing or empty.
    return getAdditionalRoots(project);
  }

  @NotNull
  private static Collection<VirtualFile> getAdditionalRoots(@NotNull Project project) {
    // The mapping check comes first, so no manager lookup happens when the library is not
    // associated with the project.
    if (!isLibraryExistAndEnabled(project)) {
      return ContainerUtil.emptyList();
    }

    TypeScriptExcludeManager manager = TypeScriptExcludeManager.getInstance(project);

    // A null manager is treated like having no roots.
    return manager == null ? ContainerUtil.emptyList() : manager.getAdditionalRoots();
  }


  private static boolean isLibraryExistAndEnabled(@NotNull Project project) {
    ScriptingLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    ScriptingLibraryMappings mappings = libraryManager.getLibraryMappings();

    // The same name is used by the predefined library model and as this library's presentable
    // text.
    return mappings.isAssociatedWithProject("tsconfig$paths");
  }

  /**
   * Serves as both the library and its display data: the name shown is the fixed string, and the
   * location and icon are absent.
   */
  private static class TypeScriptConfigBasedSyntheticLibraryProvider extends SyntheticLibrary
    implements ItemPresentation {
    @NotNull private final Collection<VirtualFile> myRoots;

    TypeScriptConfigBasedSyntheticLibraryProvider(@NotNull Collection<VirtualFile> roots) {
      myRoots = roots;
    }

    @NotNull
    @Override
    public Collection<VirtualFile> getSourceRoots() {
      return myRoots;
    }

    // Instances are compared by class only, not by their roots
    @Override
    public boolean equals(Object o) {
      // Because all instances are equal and share one hash code, two libraries built from
      // different root sets count as the same library.
      return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
      return getClass().hashCode();
    }

    @Nullable
    @Override
    public String getPresentableText() {
      return "tsconfig$paths";
    }

    @Nullable
    @Override
    public String getLocationString() {
      return null;
    }

    @Nullable
    @Override
    public Icon getIcon(boolean unused) {
      return null;
    }

    // Excludes node_modules directories and files that are not indexable typings
    @Nullable
    @Override
    public Condition<VirtualFile> getExcludeFileCondition() {
      // Other directories map to false, so they are still descended into. A file is excluded when
      // its name is not indexable for the INDIRECT_TYPINGS kind.
      return file ->
        file.isDirectory() ? NodeModulesDirectoryManager.isNodeModulesDir(file) :
        !NodeModulesIndexableFileNamesProvider.isIndexableFileName(file.getNameSequence(),
                                                                   NodeModulesIndexableFileNamesProvider.DependencyKind.INDIRECT_TYPINGS);
    }
  }
}
