package com.intellij.lang.javascript.library;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Override this class to contribute JavaScript libraries shared over given IDE.
 */
public abstract class JSPredefinedLibraryProvider {
  /**
   * Every static collector below walks this extension list, so each registered provider
   * contributes to the shared sets.
   */
  public static final ExtensionPointName<JSPredefinedLibraryProvider> EP_NAME = ExtensionPointName.create("JavaScript.predefinedLibraryProvider");

  /**
   * @deprecated use {@link #getPredefinedLibraries(Project)}
   */
  @Deprecated
  public ScriptingLibraryModel @NotNull [] getPredefinedLibraries() {
    // Default contributes no libraries; the project-aware overload falls back to this.
    return ScriptingLibraryModel.EMPTY_ARRAY;
  }

  public ScriptingLibraryModel @NotNull [] getPredefinedLibraries(@NotNull Project project) {
    // Delegating here keeps providers that only override the old no-argument method working.
    return getPredefinedLibraries();
  }

  /**
   * @return the files for which global symbols should be parsed (like jQuery library)
   */
  public Collection<VirtualFile> getFilesForGlobalsProcessing() {
    return Collections.emptySet();
  }

  /**
   * @deprecated use {@link #getRequiredLibraryFilesToIndex()} and {@link #getRequiredLibraryFilesForResolve(Project)}
   *             default implementation returns empty set
   */
  @Deprecated
  public @NotNull Set<VirtualFile> getPredefinedLibraryFiles() {
    return Collections.emptySet();
  }

  /**
   * These files are indexed.
   * Override this method to add your own external files to this list
   */
  public @NotNull Set<VirtualFile> getRequiredLibraryFilesToIndex() {
    // Falls back to the old method so providers that only override it still get their files
    // indexed.
    return getPredefinedLibraryFiles();
  }

  /**
   * use this method if you need to add libraries to the project inheriting settings and UI from JSPredefinedLibraryProvider
   */
  public @NotNull Set<VirtualFile> getRequiredLibraryFilesForResolve(@NotNull Project project) {
    return Collections.emptySet();
  }

  public @NotNull Map<String,String> getPredefinedLibraryRenamingMap() {
    return Collections.emptyMap();
  }

  /**
   * Collecting into a set means a model returned by several providers is kept once, as far as its
   * equals allows.
   */
  public static @NotNull Set<ScriptingLibraryModel> getAllPredefinedLibraries(@NotNull Project project) {
    Set<ScriptingLibraryModel> result = new HashSet<>();

    for (JSPredefinedLibraryProvider libraryProvider : EP_NAME.getExtensionList()) {
      ScriptingLibraryModel[] libraryModels = libraryProvider.getPredefinedLibraries(project);
      result.addAll(Arrays.asList(libraryModels));
    }
    return result;
  }

  public static @NotNull Set<VirtualFile> getAllRequiredLibraryFilesToIndex() {
    Set<VirtualFile> libFiles = new HashSet<>();
    for (JSPredefinedLibraryProvider provider : EP_NAME.getExtensionList()) {
      Set<VirtualFile> files = provider.getRequiredLibraryFilesToIndex();
      // Invalid files are filtered here, before the data class filters them again; the collector
      // adds into the shared libFiles rather than a new set.
      files.stream().filter(file -> file.isValid()).collect(Collectors.toCollection(() -> libFiles));
    }

    return libFiles;
  }

  static @NotNull Set<VirtualFile> getAllRequiredLibraryFilesForResolve(@NotNull Project project) {
    Set<VirtualFile> libFiles = new HashSet<>();
    for (JSPredefinedLibraryProvider provider : EP_NAME.getExtensionList()) {
      // Unlike the index set, these files are not filtered for validity here; the data class drops
      // invalid ones when it builds its sets.
      libFiles.addAll(provider.getRequiredLibraryFilesForResolve(project));
    }

    return libFiles;
  }
}
