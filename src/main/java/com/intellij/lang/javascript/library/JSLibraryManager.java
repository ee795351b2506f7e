/*
 * Adapts the generic scripting library manager to JavaScript and adds a lazily built cache of
 * predefined library data that backs every predefined-file query. The cache is dropped on
 * commitChanges and on rebuildPredefinedLibraryFilesAndGet. It is also dropped when the files for
 * resolve hold an invalid entry. The next access then rebuilds the cache through
 * JSPredefinedLibrariesData.create. Library mappings come from JSLibraryMappings for the same
 * project.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryManager;
import com.intellij.webcore.libraries.ScriptingLibraryMappings;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ScriptingLibraryTable;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLibraryManager extends ScriptingLibraryManager {
  /**
   * Volatile so that readers outside the lock see a fully built instance; null means the data must
   * be rebuilt on next access.
   */
  private volatile JSPredefinedLibrariesData myPredefinedLibrariesDataCache;
  private final Object myPredefinedLibrariesDataCacheUpdateLock = new Object();

  public JSLibraryManager(Project project) {
    super(project, JSLibraryKind.INSTANCE);
  }

  /**
   * Adds each predefined library model to the table, building the cached data first if it is
   * absent.
   */
  protected void initPredefinedLibraries(@NotNull final ScriptingLibraryTable libraryTable) {
    final JSPredefinedLibrariesData predefinedLibrariesData = getPredefinedLibrariesData();
    for (ScriptingLibraryModel scriptingLibraryModel : predefinedLibrariesData.getLibraryModels()) {
      libraryTable.addPredefinedLibrary(scriptingLibraryModel);
    }
  }

  @Override
  public void commitChanges(boolean fireRootsChangedEvent) {
    // The cache is cleared before the base commit, so later queries rebuild the data instead of
    // serving what was cached before the commit.
    invalidatePredefinedLibrariesCache();
    super.commitChanges(fireRootsChangedEvent);
  }

  private void invalidatePredefinedLibrariesCache() {
    myPredefinedLibrariesDataCache = null;
  }

  @NotNull
  public Set<VirtualFile> getPredefinedLibraryFiles() {
    return getPredefinedLibrariesData().getLibraryFiles();
  }

  @NotNull
  public Set<VirtualFile> rebuildPredefinedLibraryFilesAndGet() {
    invalidatePredefinedLibrariesCache();
    return getPredefinedLibraryFiles();
  }

  @NotNull
  public Set<VirtualFile> getPredefinedLibraryFilesForResolve() {
    Set<VirtualFile> files = getPredefinedLibrariesData().getLibraryFilesForResolve();
    // If any cached file is invalid, the data is rebuilt once, and the new set is returned even if
    // it still holds invalid files.
    if (VfsUtilCore.hasInvalidFiles(files)) {
      invalidatePredefinedLibrariesCache();
      files = getPredefinedLibrariesData().getLibraryFilesForResolve();
    }
    return files;
  }


  @Nullable
  public VirtualFile findPredefinedLibraryFileByName(@NotNull String fileName) {
    return getPredefinedLibrariesData().findPredefinedFileByName(fileName);
  }

  public boolean isPredefinedLibraryFile(@Nullable VirtualFile vFile) {
    // A null file returns false without building the cache.
    if(vFile == null){
      return false;
    }
    return getPredefinedLibrariesData().isPredefinedFile(vFile);
  }

  @NotNull
  private JSPredefinedLibrariesData getPredefinedLibrariesData() {
    // The field is read once into a local, checked again under the lock, and built by only one
    // thread. Returning the local keeps the result non-null even if another thread clears the
    // field in the meantime.
    JSPredefinedLibrariesData predefinedLibrariesDataCache = myPredefinedLibrariesDataCache;
    if (predefinedLibrariesDataCache == null) {
      synchronized (myPredefinedLibrariesDataCacheUpdateLock) {
        predefinedLibrariesDataCache = myPredefinedLibrariesDataCache;
        if (predefinedLibrariesDataCache == null) {
          predefinedLibrariesDataCache = JSPredefinedLibrariesData.create(getProject());
          myPredefinedLibrariesDataCache = predefinedLibrariesDataCache;
        }
      }
    }

    return predefinedLibrariesDataCache;
  }

  @NotNull
  @Override
  public ScriptingLibraryMappings getLibraryMappings() {
    return JSLibraryMappings.getInstance(getProject());
  }

  @NotNull
  public Set<VirtualFile> getRequiredLibraryFilesForResolve() {
    return getPredefinedLibrariesData().getRequiredLibraryFilesForResolve();
  }

  @NotNull
  public Set<VirtualFile> getRequiredLibraryFiles() {
    return getPredefinedLibrariesData().getRequiredLibraryFiles();
  }

  @NotNull
  public static JSLibraryManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, JSLibraryManager.class);
  }
}
