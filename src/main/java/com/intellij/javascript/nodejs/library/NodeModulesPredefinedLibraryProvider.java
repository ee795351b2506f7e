/*
 * Supplies the IDE's predefined JavaScript libraries from the node_modules directories that the
 * project's directory manager reports. Each directory becomes one library model unless its folder
 * is no longer valid, which is logged, or it serves application source code. The model adds no
 * source files or global definitions of its own. It defers its roots to the directory's synthetic
 * library and maps itself to the folder that holds node_modules.
 */
package com.intellij.javascript.nodejs.library;

import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ScriptingLibraryModelBackedBySyntheticLibrary;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides predefined libraries for node_modules directories that are not used for application source code.
 */
public class NodeModulesPredefinedLibraryProvider extends JSPredefinedLibraryProvider {

  private static final Logger LOG = Logger.getInstance(NodeModulesPredefinedLibraryProvider.class);

  @NotNull
  @Override
  public ScriptingLibraryModel[] getPredefinedLibraries(@NotNull Project project) {
    NodeModulesDirectoryManager manager = NodeModulesDirectoryManager.getInstance(project);
    List<NodeModulesLibraryDirectory> dirs = manager.getNodeModulesDirectories();
    // mapNotNull drops the null results of createLibraryModel, so invalid and app-code directories
    // are left out of the array rather than leaving empty slots.
    List<ScriptingLibraryModel> models = ContainerUtil.mapNotNull(dirs, NodeModulesPredefinedLibraryProvider::createLibraryModel);
    return ScriptingLibraryModel.toArray(models);
  }

  @Nullable
  private static ScriptingLibraryModel createLibraryModel(@NotNull NodeModulesLibraryDirectory libraryDir) {
    // Validity is tested before the app-code check, so a stale directory is logged even when it
    // would have been skipped anyway.
    if (!libraryDir.getNodeModulesDir().isValid()) {
      LOG.warn("Cannot create library as " + libraryDir.getNodeModulesDir().getPath() + " is invalid");
      return null;
    }
    // no predefined module libs for app code
    if (libraryDir.isForApplicationSourceCode()) {
      return null;
    }
    return new NodeModulesLibraryModel(libraryDir);
  }

  /**
   * Library model for one node_modules directory, holding that directory so the mapping and the
   * synthetic library are read from it on every call.
   */
  private static class NodeModulesLibraryModel extends ScriptingLibraryModelBackedBySyntheticLibrary {

    private final NodeModulesLibraryDirectory myLibraryDir;

    NodeModulesLibraryModel(@NotNull NodeModulesLibraryDirectory libraryDir) {
      // The name comes from the directory and the URL array is empty, since the files come from
      // the synthetic library rather than from listed URLs.
      super(libraryDir.getLibraryName(), ArrayUtilRt.EMPTY_STRING_ARRAY, LibraryLevel.PREDEFINED, false);
      myLibraryDir = libraryDir;
    }

    @NotNull
    @Override
    public Set<VirtualFile> getSourceFiles() {
      return Collections.emptySet();
    }

    @Override
    public void collectFilesWithGlobalDefinitions(@NotNull Collection<VirtualFile> result) {
      // no files with global definitions
    }

    @Override
    public boolean shouldIndexSourcesWithoutMappings() {
      return false;
    }

    @NotNull
    @Override
    public List<VirtualFile> getDefaultMappings() {
      // The mapping is the directory's parent: for /proj/node_modules the library applies to
      // /proj.
      return Collections.singletonList(myLibraryDir.getNodeModulesDir().getParent());
    }

    @Nullable
    @Override
    public SyntheticLibrary getSyntheticLibrary() {
      // Returned as is, so root changes in the directory's library show up here without rebuilding
      // the model.
      return myLibraryDir.getLibrary();
    }

  }
}
