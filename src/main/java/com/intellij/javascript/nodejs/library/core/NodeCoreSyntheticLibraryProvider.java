/*
 * Supplies the project's Node.js core library to the IDE as an extra set of library roots. Each
 * request rebuilds a sources snapshot from the configured core version, stores it in the project's
 * core library manager, and wraps a library built from that snapshot in a presentable object that
 * opens the Node.js settings. In unit test mode the library instead comes from the configurator's
 * test file list. Every path that returns no library also clears the manager's snapshot, so the
 * manager does not keep one from an earlier state.
 */
package com.intellij.javascript.nodejs.library.core;

import com.intellij.javascript.nodejs.settings.NodeSettingsConfigurable;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsProvider;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.NavigatableWithText;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeCoreSyntheticLibraryProvider extends AdditionalLibraryRootsProvider {

  @NotNull
  @Override
  public Collection<SyntheticLibrary> getAdditionalProjectLibraries(@NotNull Project project) {
    // Gives a list with one library, or an empty list when none can be built.
    return ContainerUtil.createMaybeSingletonList(getSyntheticLibrary(project));
  }

  @Nullable
  public static SyntheticLibrary getSyntheticLibrary(@NotNull Project project) {
    NodeCoreLibraryConfigurator configurator = NodeCoreLibraryConfigurator.getInstance(project);
    NodeCoreLibraryManager coreLibraryManager = configurator.getCoreLibraryManager();

    // In unit test mode the configurator's test file list is used instead of a configured version.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      List<VirtualFile> coreModuleFiles = configurator.myTestCoreModuleFiles;

      // A null list means no library at all, while an empty list still gives a library made only
      // of the global stub files.
      if (coreModuleFiles == null) {
        coreLibraryManager.setSnapshot(null);
        return null;
      }

      if (coreModuleFiles.isEmpty()) {
        coreLibraryManager.setSnapshot(null);
      }
      else {
        // The snapshot is rooted at the parent directory of the first test file.
        VirtualFile parentDir = Objects.requireNonNull(ContainerUtil.getFirstItem(coreModuleFiles)).getParent();
        coreLibraryManager.setSnapshot(new NodeCoreSourcesSnapshot(parentDir));
      }
      return SyntheticLibrary.newImmutableLibrary(
        ContainerUtil.union(coreModuleFiles, NodeCoreLibraryUtil.getNodeGlobalStubFiles())
      );
    }

    // With no version set, or only blanks, there is no core library.
    String version = configurator.getConfiguredCoreLibraryVersionStr();
    if (StringUtil.isEmptyOrSpaces(version)) {
      coreLibraryManager.setSnapshot(null);
      return null;
    }
    File coreModulesSrcDir = NodeCoreLibraryConfigurator.getCoreModulesSrcDir(version);
    VirtualFile coreModulesSrcVirtualDir = LocalFileSystem.getInstance().findFileByIoFile(coreModulesSrcDir);
    // A source directory that is not found on disk also means no library.
    if (coreModulesSrcVirtualDir == null) {
      coreLibraryManager.setSnapshot(null);
      return null;
    }

    // The snapshot is stored before the roots check, so the manager holds it even when this method
    // then returns null.
    NodeCoreSourcesSnapshot snapshot = new NodeCoreSourcesSnapshot(coreModulesSrcVirtualDir);
    coreLibraryManager.setSnapshot(snapshot);

    //noinspection StatementWithEmptyBody
    if (!coreLibraryManager.hasAssociatedRoots()) {
      // fall through
    } else {
      // A library is returned only when the manager reports associated roots; otherwise control
      // falls through to return null.
      SyntheticLibrary library = createLibrary(version, snapshot);
      return new NodeCoreSyntheticLibrary(project, version, library);
    }

    return null;
  }

  /**
   * Prefers the typings layout when it is enabled and present on disk, and falls back to the
   * global stubs plus the core sources.
   */
  @NotNull
  private static SyntheticLibrary createLibrary(@NotNull String version, @NotNull NodeCoreSourcesSnapshot snapshot) {
    if (NodeCoreLibraryManager.shouldUseNodeTypings()) {
      File typingsDir = NodeCoreLibraryConfigurator.getTypingsDir(version);
      VirtualFile typingsVirtualDir = LocalFileSystem.getInstance().findFileByIoFile(typingsDir);
      if (typingsVirtualDir != null) {
        // The typings layout is used only when this path exists and is a directory.
        VirtualFile nodeTypingsDir = typingsVirtualDir.findFileByRelativePath("node_modules/@types/node");
        if (nodeTypingsDir != null && nodeTypingsDir.isDirectory()) {
          // Roots are the @types directory and the core sources directory, with no binary roots.
          return SyntheticLibrary.newImmutableLibrary(
            ContainerUtil.newArrayList(nodeTypingsDir.getParent(), snapshot.getCoreModulesSrcDir()),
            Collections.emptyList(),
            getExcludedSources(snapshot),
            null
          );
        }
      }
    }
    // Fallback roots are the global stub files followed by the core sources directory.
    List<VirtualFile> sourceRoots = new ArrayList<>(NodeCoreLibraryUtil.getNodeGlobalStubFiles());
    ContainerUtil.addAllNotNull(sourceRoots, snapshot.getCoreModulesSrcDir());
    Set<VirtualFile> excluded = getExcludedSources(snapshot);
    return SyntheticLibrary.newImmutableLibrary(sourceRoots, excluded, null);
  }

  @NotNull
  private static Set<VirtualFile> getExcludedSources(@NotNull NodeCoreSourcesSnapshot snapshot) {
    // Starts from the direct children of the core sources directory, which includes its
    // subdirectories.
    Set<VirtualFile> excluded = ContainerUtil.newHashSet(VfsUtil.getChildren(snapshot.getCoreModulesSrcDir()));
    Set<VirtualFile> filesToIndex = snapshot.getFilesToIndex();
    // Removes the files chosen for indexing. Subdirectories are never in that set, so each one
    // stays excluded as a whole. For example, with children fs.js and internal/ and only fs.js
    // selected, the result is {internal}.
    excluded.removeAll(filesToIndex);
    return excluded;
  }

  /**
   * Forwards every root and exclusion query to the wrapped library and adds display text, an icon
   * and navigation to the settings page.
   */
  private static class NodeCoreSyntheticLibrary extends SyntheticLibrary implements ItemPresentation, NavigatableWithText {
    @NotNull
    private final Project myProject;
    @NotNull
    private final String myVersion;
    @NotNull
    private final SyntheticLibrary myDelegate;

    NodeCoreSyntheticLibrary(@NotNull Project project,
                             @NotNull String version,
                             @NotNull SyntheticLibrary delegate) {
      myProject = project;
      myVersion = version;
      myDelegate = delegate;
    }

    @NotNull
    @Override
    public Collection<VirtualFile> getSourceRoots() {
      return myDelegate.getSourceRoots();
    }

    @NotNull
    @Override
    public Collection<VirtualFile> getBinaryRoots() {
      return myDelegate.getBinaryRoots();
    }

    @NotNull
    @Override
    public Set<VirtualFile> getExcludedRoots() {
      return myDelegate.getExcludedRoots();
    }

    @Nullable
    @Override
    public Condition<VirtualFile> getExcludeFileCondition() {
      return myDelegate.getExcludeFileCondition();
    }

    /**
     * Equality and hash use only the wrapped library, so wrappers with different projects or
     * versions but equal delegates compare equal.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      NodeCoreSyntheticLibrary that = (NodeCoreSyntheticLibrary)o;
      return myDelegate.equals(that.myDelegate);
    }

    @Override
    public int hashCode() {
      return myDelegate.hashCode();
    }

    @Nullable
    @Override
    public String getPresentableText() {
      return "Node.js Core";
    }

    @Nullable
    @Override
    public String getLocationString() {
      // The configured version is shown as the location text next to the library name.
      return myVersion;
    }

    @Nullable
    @Override
    public Icon getIcon(boolean unused) {
      return JavaScriptLanguageIcons.Nodejs.Nodejs;
    }

    /**
     * Navigating opens the Node.js settings dialog for this project, not a source file.
     */
    @Override
    public void navigate(boolean focus) {
      ShowSettingsUtil.getInstance()
        .showSettingsDialog(myProject, NodeSettingsConfigurable.class);
    }

    @Override
    public boolean canNavigate() {
      return true;
    }

    @Override
    public boolean canNavigateToSource() {
      // Reports false because navigation leads to settings rather than to source.
      return false;
    }

    @Nullable
    @Override
    public String getNavigateActionText(boolean focusEditor) {
      return "Configure Node.js and NPM...";
    }
  }
}
