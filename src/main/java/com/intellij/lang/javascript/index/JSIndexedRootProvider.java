/*
 * Gives the scripting indexable-set contributor the JavaScript library files to index. It combines
 * the predefined library files held by JSLibraryManager with the required library files from
 * JSPredefinedLibraryProvider, and reports JSLibraryKind as the library kind. Each file set is
 * fetched again when any file in the current set has become invalid. Only the required-file set is
 * cached here.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.library.JSLibraryKind;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.LibraryKind;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingIndexableSetContributor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSIndexedRootProvider extends ScriptingIndexableSetContributor {
  /**
   * Volatile, so a set written by one thread is seen by others without locking. Two threads may
   * both recompute it, in which case the last write wins.
   */
  private volatile Set<VirtualFile> myRequiredLibraryFiles;

  @Override
  protected Set<VirtualFile> getPredefinedLibraryFiles(@NotNull Project project) {
    if (project == null) {
      reportNull(0);
    }
    final JSLibraryManager libraryManager = JSLibraryManager.getInstance(project);
    Set<VirtualFile> files = libraryManager.getPredefinedLibraryFiles();
    // If any predefined file has become invalid, the manager rebuilds its set, and the rebuilt set
    // is returned instead.
    if (VfsUtilCore.hasInvalidFiles(files)) {
      files = libraryManager.rebuildPredefinedLibraryFilesAndGet();
    }
    return files;
  }

  @Override
  @NotNull
  public Set<VirtualFile> getPredefinedFilesToIndex() {
    Set<VirtualFile> files = myRequiredLibraryFiles;
    // The null test covers the first call, and the validity test forces a refresh once any cached
    // file goes invalid.
    if (files == null || VfsUtilCore.hasInvalidFiles(files)) {
      final Set<VirtualFile> requiredLibraryFiles = JSPredefinedLibraryProvider.getAllRequiredLibraryFilesToIndex();
      files = myRequiredLibraryFiles = requiredLibraryFiles;
    }
    // Reached only when the provider returned null, which ends in an IllegalStateException.
    if (files == null) {
      reportNull(1);
    }
    return files;
  }

  @Override
  public LibraryKind getLibraryKind() {
    return JSLibraryKind.INSTANCE;
  }

  /**
   * Index 0 builds the three-argument message for a null "project" in getPredefinedLibraryFiles
   * and throws IllegalArgumentException. Index 1 builds the two-argument message for a null return
   * from getPredefinedFilesToIndex and throws IllegalStateException.
   */
  private static void reportNull(int i) {
    String format;
    int j = 3;
    switch (i) {
      case 1:
        format = "@NotNull method %s.%s must not return null";
        j = 2;
        break;
      default:
        format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
    }
    Object[] objects = new Object[j];
    switch (i) {
      default:
        objects[0] = "project";
        break;
      case 1:
        objects[0] = "com/intellij/lang/javascript/index/JSIndexedRootProvider";
        break;
    }
    switch (i) {
      case 1:
        objects[1] = "getPredefinedFilesToIndex";
        break;
      default:
        objects[1] = "com/intellij/lang/javascript/index/JSIndexedRootProvider";
        break;
    }
    switch (i) {
      case 1:
        break;
      default:
        objects[2] = "getPredefinedLibraryFiles";
    }
    String format2 = String.format(format, objects);
    switch (i) {
      case 1:
        throw new IllegalStateException(format2);
      default:
        throw new IllegalArgumentException(format2);
    }
  }
}
