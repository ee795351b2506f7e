/*
 * Collects every predefined JavaScript library model and required library file from the registered
 * providers, then derives file sets from them that are each computed only on first access and then
 * reused. The resolve set takes the required-for-resolve files plus the sources of each model that
 * either indexes without mappings or has a library mapping in the project. The full library set
 * adds the required-to-index files on top of that, and a name lookup map is built from the full
 * set. Because the lazy values are cached, later changes to mappings or file validity are not seen
 * by the same instance.
 */
package com.intellij.lang.javascript.library;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPredefinedLibrariesData {
  private static final Logger LOG = Logger.getInstance(JSPredefinedLibrariesData.class);

  private final Set<ScriptingLibraryModel> myLibraryModels;
  private final NotNullLazyValue<Set<VirtualFile>> myLibraryFilesForResolve;
  private final NotNullLazyValue<Set<VirtualFile>> myLibraryFiles;
  private final NotNullLazyValue<Map<String, VirtualFile>> myLibraryFileByNameMap;
  private final Set<VirtualFile> myRequiredLibraryFiles;
  private final Set<VirtualFile> myRequiredLibraryFilesForResolve;

  private JSPredefinedLibrariesData(@NotNull Project project,
                                    @NotNull Set<ScriptingLibraryModel> models,
                                    @NotNull Set<VirtualFile> requiredLibraryFilesToIndex,
                                    @NotNull final Set<VirtualFile> requiredLibraryFilesForResolve) {
    myLibraryModels = models;
    // Built eagerly and not checked for validity, so it can hold files that the lazy sets below
    // skip and log.
    myRequiredLibraryFiles = Collections.unmodifiableSet(ContainerUtil.union(requiredLibraryFilesToIndex, requiredLibraryFilesForResolve));
    myRequiredLibraryFilesForResolve = Collections.unmodifiableSet(requiredLibraryFilesForResolve);

    myLibraryFilesForResolve = new NotNullLazyValue<Set<VirtualFile>>() {
      @Override
      @NotNull
      protected Set<VirtualFile> compute() {
        Set<VirtualFile> sourceFiles = new HashSet<>();
        // Required-for-resolve files are added whatever the library mappings say.
        addValidFiles(requiredLibraryFilesForResolve.iterator(), sourceFiles);

        JSLibraryMappings libraryMappings = JSLibraryMappings.getInstance(project);

        for (ScriptingLibraryModel model : models) {
          // A model is skipped only when it needs mappings and the project maps nothing to its
          // name, so a model with no mappings that does not index sources without mappings adds no
          // files.
          if (!model.shouldIndexSourcesWithoutMappings() && libraryMappings.getMappingsByLibraryName(model.getName()).isEmpty()) {
            continue;
          }
          addValidFiles(model.getSourceFiles().iterator(), sourceFiles);
        }

        // Wrapped as unmodifiable because this cached instance is handed out to every caller.
        return Collections.unmodifiableSet(sourceFiles);
      }
    };

    myLibraryFiles = new NotNullLazyValue<Set<VirtualFile>>() {
      @Override
      @NotNull
      protected Set<VirtualFile> compute() {
        // Starting from the resolve set makes the full set a superset of it, and this call forces
        // the resolve value to be computed first.
        Set<VirtualFile> sourceFiles = new HashSet<>(getLibraryFilesForResolve());
        addValidFiles(requiredLibraryFilesToIndex.iterator(), sourceFiles);

        return Collections.unmodifiableSet(sourceFiles);
      }
    };

    myLibraryFileByNameMap = new NotNullLazyValue<Map<String, VirtualFile>>() {
      @Override
      @NotNull
      protected Map<String, VirtualFile> compute() {
        Set<VirtualFile> libraryFiles = getLibraryFiles();

        Map<String, VirtualFile> result = new HashMap<>(libraryFiles.size());
        for (VirtualFile libraryFile : libraryFiles) {
          // Files with the same name overwrite one another, and since the set is a HashSet with no
          // defined order, which of them is kept is not fixed.
          result.put(libraryFile.getName(), libraryFile);
        }

        return result;
      }
    };
  }

  /**
   * Copies only files whose isValid() is true and logs a warning for each other file; files
   * already in dest are not added twice.
   */
  private static void addValidFiles(@NotNull Iterator<VirtualFile> srcIterator, @NotNull Set<VirtualFile> dest) {
    while (srcIterator.hasNext()) {
      VirtualFile file = srcIterator.next();
      if (file.isValid()) {
        dest.add(file);
      } else {
        LOG.warn("Skipping invalid file " + file);
      }
    }
  }

  @NotNull
  public Set<VirtualFile> getLibraryFiles() {
    return myLibraryFiles.getValue();
  }

  @NotNull
  public Set<ScriptingLibraryModel> getLibraryModels() {
    return myLibraryModels;
  }

  @Nullable
  public VirtualFile findPredefinedFileByName(@NotNull String fileName) {
    return myLibraryFileByNameMap.getValue().get(fileName);
  }

  public boolean isPredefinedFile(@NotNull VirtualFile file) {
    // Checks the full set, so required-to-index files count as predefined too; the first call
    // computes both lazy file sets.
    return myLibraryFiles.getValue().contains(file);
  }

  @NotNull
  public Set<VirtualFile> getRequiredLibraryFilesForResolve() {
    return myRequiredLibraryFilesForResolve;
  }

  @NotNull
  public Set<VirtualFile> getLibraryFilesForResolve() {
    return myLibraryFilesForResolve.getValue();
  }

  @NotNull
  public Set<VirtualFile> getRequiredLibraryFiles() {
    // Returns the eager union given to the constructor, not the filtered set that getLibraryFiles
    // returns.
    return myRequiredLibraryFiles;
  }

  /**
   * Queries every provider again on each call, so each instance has its own snapshot and its own
   * caches.
   */
  public static @NotNull JSPredefinedLibrariesData create(@NotNull Project project) {
    Set<ScriptingLibraryModel> allPredefinedLibraries = JSPredefinedLibraryProvider.getAllPredefinedLibraries(project);
    final Set<VirtualFile> requiredLibraryFilesToIndex = JSPredefinedLibraryProvider.getAllRequiredLibraryFilesToIndex();

    final Set<VirtualFile> requiredLibraryFilesForResolve = JSPredefinedLibraryProvider.getAllRequiredLibraryFilesForResolve(project);

    return new JSPredefinedLibrariesData(project, allPredefinedLibraries, requiredLibraryFilesToIndex, requiredLibraryFilesForResolve);
  }
}
