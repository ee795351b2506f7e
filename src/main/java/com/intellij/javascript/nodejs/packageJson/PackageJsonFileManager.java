/*
 * Keeps a project-wide set of package.json files, persists it as sorted paths, and restores it
 * when the project loads. A startup activity refills the set from the filename index once indexing
 * has finished. After that, file events add, drop or touch entries through the onPackageJson
 * methods, and rootsChanged prunes entries that accept now rejects. The set is an immutable
 * snapshot whose reference is swapped under LOCK, so readers copy the reference and iterate
 * without holding the lock. Additions, removals, content edits, root pruning and full rescans bump
 * the modification tracker.
 */
package com.intellij.javascript.nodejs.packageJson;

import com.google.common.collect.ImmutableSet;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.SmartList;
import com.intellij.util.concurrency.NonUrgentExecutor;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State is written to the cache file; the workspace storage is marked deprecated, so it is only
 * read for migration.
 */
@com.intellij.openapi.components.State(
  name = "NodePackageJsonFileManager",
  storages = {
    @Storage(value = "$CACHE_FILE$"),
    @Storage(value = "$WORKSPACE_FILE$", deprecated = true)
  }
)
public final class PackageJsonFileManager implements PersistentStateComponent<PackageJsonFileManager.State> {
  @NotNull private final Project myProject;
  @NotNull private final ProjectFileIndex myFileIndex;
  // Guards only the read and swap of the myPackageJsonFiles reference; some tracker increments
  // happen outside it.
  @NotNull private final Object LOCK = new Object();
  // under LOCK
  @NotNull private ImmutableSet<VirtualFile> myPackageJsonFiles = ImmutableSet.of();
  // Exposed through getModificationTracker so consumers can tell when the tracked set or a tracked
  // file's content has changed.
  private final SimpleModificationTracker myTracker = new SimpleModificationTracker();

  public PackageJsonFileManager(@NotNull Project project, @NotNull ProjectFileIndex fileIndex) {
    myProject = project;
    myFileIndex = fileIndex;
  }

  @NotNull
  public static PackageJsonFileManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PackageJsonFileManager.class);
  }

  @Nullable
  @Override
  public State getState() {
    // Sorting keeps the saved list stable whatever the set's iteration order is. The call also
    // prunes invalid files from the live set.
    List<String> list = getValidPackageJsonFiles()
      .stream()
      .map(VirtualFile::getPath)
      .sorted()
      .collect(Collectors.toList());
    return new State(list);
  }

  @Override
  public void loadState(@NotNull State state) {
    List<VirtualFile> packageJsonFiles = new SmartList<>();
    for (String path : state.myPaths) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
      // Paths that no longer resolve to a valid package.json are dropped silently. The
      // content-root and node_modules checks in accept are not applied here.
      if (file != null && file.isValid() && PackageJsonUtil.isPackageJsonFile(file)) {
        packageJsonFiles.add(file);
      }
    }
    synchronized (LOCK) {
      myPackageJsonFiles = ImmutableSet.copyOf(packageJsonFiles);
    }
  }

  private void detectAllPackageJsonFiles() {
    // FilenameIndex cannot be used while indexing, so the read action waits for smart mode. It
    // runs off the UI thread on the non-urgent executor.
    ReadAction.nonBlocking(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      GlobalSearchScope searchScope = ProjectScope.getContentScope(myProject);
      Collection<VirtualFile> result =
        FilenameIndex.getVirtualFilesByName(myProject, "package.json", searchScope);
      // Replaces the whole set, including entries that events or loadState added earlier.
      setPackageJsonFiles(result);
    })
      .inSmartMode(myProject)
      .submit(NonUrgentExecutor.getInstance());
  }

  // Example: with content root /p, /p/node_modules/x/package.json is rejected, while
  // /p/app/package.json is accepted. A file outside every content root gets a null root and is
  // rejected.
  private boolean accept(@NotNull VirtualFile packageJson) {
    if (packageJson.isValid() && PackageJsonUtil.isPackageJsonFile(packageJson)) {
      VirtualFile root = myFileIndex.getContentRootForFile(packageJson, true);
      return root != null && !JSLibraryUtil.hasDirectoryInPath(packageJson, "node_modules", root);
    }
    return false;
  }

  @NotNull
  public ModificationTracker getModificationTracker() {
    return myTracker;
  }

  public void onPackageJsonAdded(@NotNull VirtualFile packageJson) {
    onPackageJsonAdded(packageJson, true);
  }

  public void onPackageJsonAdded(@NotNull VirtualFile packageJson, boolean withLibraryUpdate) {
    boolean updateLibrary = false;
    synchronized (LOCK) {
      // Files that are already tracked or are rejected return without bumping the tracker.
      if (myPackageJsonFiles.contains(packageJson) || !accept(packageJson)) {
        return;
      }
      myTracker.incModificationCount();
      myPackageJsonFiles = ImmutableSet.<VirtualFile>builder().addAll(myPackageJsonFiles).add(packageJson).build();
      // A library refresh is requested only when no node_modules directory is found for this
      // package.json. The refresh itself runs after the lock is released.
      updateLibrary = withLibraryUpdate && NodeModuleUtil.findNodeModulesByPackageJson(packageJson) == null;
    }
    if (updateLibrary) {
      updateLibrary();
    }
  }

  public void onPackageJsonRemoved(@NotNull VirtualFile packageJson) {
    synchronized (LOCK) {
      if (!myPackageJsonFiles.contains(packageJson)) {
        return;
      }

      // Builds a new set instead of mutating, so readers holding the old snapshot are unaffected.
      Set<VirtualFile> set = new HashSet<>(myPackageJsonFiles);
      set.remove(packageJson);
      myPackageJsonFiles = ImmutableSet.copyOf(set);
      myTracker.incModificationCount();
    }
  }

  public void onPackageJsonContentChanged(@NotNull VirtualFile packageJson) {
    boolean contains;
    synchronized (LOCK) {
      contains = myPackageJsonFiles.contains(packageJson);
      if (contains) {
        myTracker.incModificationCount();
      }
    }
    // A changed file that is not tracked goes through the add path, which may now accept it and
    // refresh libraries.
    if (!contains) {
      onPackageJsonAdded(packageJson);
    }
  }

  @NotNull
  public Set<VirtualFile> getValidPackageJsonFiles() {
    ImmutableSet<VirtualFile> set;
    synchronized (LOCK) {
      set = myPackageJsonFiles;
    }
    // Only validity is checked here; the content-root and node_modules checks run only from
    // rootsChanged.
    return filter(set, false);
  }

  @NotNull
  private ImmutableSet<VirtualFile> filter(@NotNull ImmutableSet<VirtualFile> packageJsonFiles, boolean requireParentCheck) {
    List<VirtualFile> obsoleteFiles = new SmartList<>();
    for (VirtualFile file : packageJsonFiles) {
      if (!file.isValid() || requireParentCheck && !accept(file)) {
        obsoleteFiles.add(file);
      }
    }
    // When nothing is dropped, the same instance is returned, which lets rootsChanged detect a
    // change by reference.
    if (!obsoleteFiles.isEmpty()) {
      Set<VirtualFile> files = new HashSet<>(packageJsonFiles);
      files.removeAll(obsoleteFiles);
      packageJsonFiles = ImmutableSet.copyOf(files);
      synchronized (LOCK) {
        myPackageJsonFiles = packageJsonFiles;
      }
    }
    return packageJsonFiles;
  }

  public void rootsChanged() {
    ImmutableSet<VirtualFile> packageJsonFiles;
    synchronized (LOCK) {
      packageJsonFiles = myPackageJsonFiles;
    }
    ReadAction.run(() -> {
      if (myProject.isDisposed()) {
        return;
      }
      ImmutableSet<VirtualFile> validFiles = filter(packageJsonFiles, true);
      // Different references mean at least one file was dropped, so highlighting is restarted only
      // then.
      if (validFiles != packageJsonFiles) {
        myTracker.incModificationCount();
        DaemonCodeAnalyzer.getInstance(myProject).restart();
      }
    });
  }

  private void setPackageJsonFiles(@NotNull Collection<VirtualFile> packageJsonFiles) {
    synchronized (LOCK) {
      myPackageJsonFiles = ImmutableSet.copyOf(packageJsonFiles);
    }
    myTracker.incModificationCount();
  }

  private void updateLibrary() {
    NodeModulesDirectoryManager manager = NodeModulesDirectoryManager.getInstance(myProject);
    // Clears the node_modules snapshot before asking for a library update.
    manager.resetSnapshot();
    manager.requestLibrariesUpdate();
  }

  static class State {
    /**
     * Serialized as a packageJsonPaths element with one path child per entry.
     */
    @XCollection(propertyElementName = "packageJsonPaths", elementName = "path")
    public final List<String> myPaths;

    /**
     * No-arg form is used by the XML deserializer.
     */
    @SuppressWarnings("unused")
    State() {
      myPaths = new SmartList<>();
    }

    State(@NotNull List<String> paths) {
      myPaths = new SmartList<>();
      myPaths.addAll(paths);
    }
  }

  // DumbAware lets it start during indexing; the scan itself still waits for smart mode.
  static final class MyStartupActivity implements StartupActivity, DumbAware {
    @Override
    public void runActivity(@NotNull Project project) {
      getInstance(project).detectAllPackageJsonFiles();
    }
  }
}
