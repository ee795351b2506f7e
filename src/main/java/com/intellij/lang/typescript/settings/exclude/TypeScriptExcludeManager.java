/*
 * Project service that persists TypeScript exclusion settings to the workspace file: two flags,
 * exact excluded file paths, additional roots, included JS source package names and a version
 * marker. Files are stored as path strings. The getters that turn them back into VirtualFiles drop
 * any path that no longer resolves and rewrite the stored list, so the stored lists prune
 * themselves. In unit test mode, files on the temp file system are stored with a "temp:" prefix so
 * they are looked up there again. updateProject triggers a project roots change on the dispatch
 * thread so that root-dependent data is recomputed.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "TypeScriptGeneratedFilesManager", storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public class TypeScriptExcludeManager implements PersistentStateComponent<TypeScriptExcludeManager.State> {
  private static final int VERSION = 1;
  private static final String TEMP_FILE_PREFIX = "temp:";

  private final Project myProject;

  /**
   * volatile so that a State swapped in by loadState is seen by other threads. The setters change
   * fields of whichever State object is current.
   */
  private volatile State myState = new State();

  public TypeScriptExcludeManager(Project project) {
    myProject = project;
  }

  @Nullable
  public static TypeScriptExcludeManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, TypeScriptExcludeManager.class);
  }

  public boolean isExcludeDeclarationFiles() {
    return myState.excludeDeclarationFiles;
  }

  public void setExcludeDeclarationFiles(boolean excludeDefinitionFiles) {
    myState.excludeDeclarationFiles = excludeDefinitionFiles;
  }

  public boolean isExcludeGeneratedFiles() {
    return myState.excludeGeneratedFiles;
  }

  @NotNull
  public Collection<VirtualFile> getExcludedPlainFiles() {
    Collection<String> files = getExcludedPaths();
    if (files.isEmpty()) return ContainerUtil.emptyList();

    Set<VirtualFile> filteredFiles = getVirtualFilesFor(files);

    // Sizes differ when a path no longer resolves or when duplicates collapse in the set. For
    // example, three stored paths with one file deleted give a set of two, and the stored list is
    // rewritten to those two. Rewriting loses the original order.
    if (filteredFiles.size() != files.size()) {
      updateExcludedFiles(filteredFiles);
    }

    return filteredFiles;
  }

  @NotNull
  public Collection<VirtualFile> getAdditionalRoots() {
    Collection<String> additionalRoots = myState.additionalRoots;
    if (additionalRoots.isEmpty()) return ContainerUtil.emptyList();

    Set<VirtualFile> filteredFiles = getVirtualFilesFor(additionalRoots);

    if (filteredFiles.size() != additionalRoots.size()) {
      updateAdditionalRoots(filteredFiles);
    }

    return filteredFiles;
  }

  @NotNull
  public Collection<String> getExcludedPaths() {
    return myState.exactExcludedFiles;
  }

  public synchronized void updateAdditionalRoots(@NotNull Collection<VirtualFile> files) {
    // Replaces the whole list rather than editing it.
    myState.additionalRoots = mapToStrings(files);
  }

  private synchronized void updateExcludedFiles(@NotNull Collection<VirtualFile> files) {
    myState.exactExcludedFiles = mapToStrings(files);
  }

  public int getVersion() {
    return myState.version;
  }

  @Nullable
  @Override
  public State getState() {
    return myState;
  }

  public boolean isProjectProcessed() {
    // A fresh State has version 0, so this stays false until updateVersion stores 1.
    return myState.version == VERSION;
  }

  public void updateVersion() {
    myState.version = VERSION;
  }

  public void addFiles(@NotNull Collection<VirtualFile> files) {
    // Appends without removing duplicates. Duplicates collapse the next time getExcludedPlainFiles
    // prunes the list.
    List<String> result = new ArrayList<>(getExcludedPaths());
    result.addAll(mapToStrings(files));
    myState.exactExcludedFiles = result;
  }

  @NotNull
  private static Set<VirtualFile> getVirtualFilesFor(@NotNull Collection<String> files) {
    LocalFileSystem localFileSystem = LocalFileSystem.getInstance();
    TempFileSystem tempFileSystem = ApplicationManager.getApplication().isUnitTestMode() ? TempFileSystem.getInstance() : null;
    return StreamEx.of(files).map(file -> {
      // The prefix is recognised only in unit test mode. Otherwise a path starting with "temp:" is
      // looked up unchanged on the local file system and is dropped if it is not found.
      if (tempFileSystem != null && file.startsWith(TEMP_FILE_PREFIX)) {
        return tempFileSystem.findFileByPath(file.substring(TEMP_FILE_PREFIX.length()));
      } else {
        return localFileSystem.findFileByPath(file);
      }
    }).nonNull().toSet();
  }

  @NotNull
  private static List<String> mapToStrings(@NotNull Collection<VirtualFile> files) {
    boolean isUnitTestMode = ApplicationManager.getApplication().isUnitTestMode();
    // For example, a temp file at "/src/a.ts" is stored as "temp:/src/a.ts", while local files
    // keep their plain path.
    return ContainerUtil.mapNotNull(files, el -> isUnitTestMode && el.getFileSystem() instanceof TempFileSystem ? TEMP_FILE_PREFIX + el.getPath() : el.getPath());
  }

  public void setFiles(Collection<VirtualFile> files) {
    myState.exactExcludedFiles = mapToStrings(files);
  }

  @Override
  public void loadState(@NotNull State state) {
    // The loaded object replaces the current state whole, including any list and set instances it
    // holds.
    myState = state;
  }

  @NotNull
  public Set<String> getIncludedJSSourcePackages() {
    return myState.includedJSSourcePackages;
  }

  public void setIncludedJSSourcePackages(@NotNull Set<String> includedJSSourcePackages) {
    myState.includedJSSourcePackages = includedJSSourcePackages;
  }

  public static class State {
    public int version = 0;
    /**
     * Both exclusion flags default to true for a project that has no stored state.
     */
    public boolean excludeDeclarationFiles = true;
    public boolean excludeGeneratedFiles = true;
    @NotNull
    public Collection<String> exactExcludedFiles = new SmartList<>();
    public Collection<String> additionalRoots = new SmartList<>();
    public Set<String> includedJSSourcePackages = new HashSet<>();
  }

  public void updateProject() {
    // Must be called on the dispatch thread: the assertion enforces this before the write action
    // runs.
    ApplicationManager.getApplication().assertIsDispatchThread();
    // The roots change carries an empty runnable, so no roots are edited. It only signals a roots
    // change so the project recomputes data that depends on roots.
    WriteAction.run(() -> ProjectRootManagerEx.getInstanceEx(myProject).makeRootsChange(EmptyRunnable.getInstance(), false, true));
  }
}
