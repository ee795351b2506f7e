// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A scripting library: its source files, compact (minified) files and documentation URLs.
 */
public class ScriptingLibraryModel {
  public static final ScriptingLibraryModel[] EMPTY_ARRAY = new ScriptingLibraryModel[0];

  public enum LibraryLevel {GLOBAL, PROJECT, PREDEFINED}

  private String myName;
  private Set<VirtualFile> mySourceFiles;
  private Set<VirtualFile> myCompactFiles;
  private Set<String> myDocUrls;
  private final LibraryLevel myLibraryLevel;
  private final boolean myIsPredefined;
  private final boolean myIndexSourcesWithoutMappings;
  private ScriptingFrameworkDescriptor myFrameworkDescriptor;
  private Set<Module> myAssociatedModules;

  public ScriptingLibraryModel(@NotNull String name,
                               VirtualFile @NotNull [] sourceFiles,
                               VirtualFile @NotNull [] compactFiles,
                               String @NotNull [] docUrls,
                               @NotNull LibraryLevel libraryLevel,
                               boolean indexSourcesWithoutMappings) {
    myName = name;
    mySourceFiles = new LinkedHashSet<>(Arrays.asList(sourceFiles));
    myCompactFiles = new LinkedHashSet<>(Arrays.asList(compactFiles));
    myDocUrls = new LinkedHashSet<>(Arrays.asList(docUrls));
    myLibraryLevel = libraryLevel;
    myIsPredefined = libraryLevel == LibraryLevel.PREDEFINED;
    myIndexSourcesWithoutMappings = indexSourcesWithoutMappings;
  }

  @NotNull
  public static ScriptingLibraryModel createPredefinedLibrary(@NotNull String name, VirtualFile @NotNull [] sourceFiles, boolean indexSourcesWithoutMappings) {
    return new ScriptingLibraryModel(name, sourceFiles, VirtualFile.EMPTY_ARRAY, new String[0], LibraryLevel.PREDEFINED,
                                     indexSourcesWithoutMappings);
  }

  public static ScriptingLibraryModel @NotNull [] toArray(@NotNull Collection<? extends ScriptingLibraryModel> models) {
    return models.toArray(EMPTY_ARRAY);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  public void setName(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public Set<VirtualFile> getSourceFiles() {
    return Collections.unmodifiableSet(mySourceFiles);
  }

  public void setSourceFiles(VirtualFile @NotNull [] sourceFiles) {
    mySourceFiles = new LinkedHashSet<>(Arrays.asList(sourceFiles));
  }

  @NotNull
  public Set<VirtualFile> getCompactFiles() {
    return Collections.unmodifiableSet(myCompactFiles);
  }

  public void setCompactFiles(VirtualFile @NotNull [] compactFiles) {
    myCompactFiles = new LinkedHashSet<>(Arrays.asList(compactFiles));
  }

  @NotNull
  public Set<String> getDocUrls() {
    return Collections.unmodifiableSet(myDocUrls);
  }

  public void setDocUrls(String @NotNull [] docUrls) {
    myDocUrls = new LinkedHashSet<>(Arrays.asList(docUrls));
  }

  /**
   * The source and compact files together.
   */
  @NotNull
  public Set<VirtualFile> getAllFiles() {
    Set<VirtualFile> result = new LinkedHashSet<>(getSourceFiles());
    result.addAll(getCompactFiles());
    return result;
  }

  /**
   * Adds the files whose declarations this library brings into scope.
   */
  public void addSignificantFiles(@NotNull Collection<VirtualFile> result) {
    result.addAll(getSourceFiles());
    result.addAll(getCompactFiles());
  }

  /**
   * Adds the files that declare globals; for an ordinary library these are its source files.
   */
  public void collectFilesWithGlobalDefinitions(@NotNull Collection<VirtualFile> result) {
    result.addAll(getSourceFiles());
  }

  @NotNull
  public LibraryLevel getLibraryLevel() {
    return myLibraryLevel;
  }

  public boolean isPredefined() {
    return myIsPredefined;
  }

  public boolean shouldIndexSourcesWithoutMappings() {
    return myIndexSourcesWithoutMappings;
  }

  /**
   * The folders this library is mapped to unless the user changes it: a library indexed without
   * mappings is mapped to the whole project (a null folder).
   */
  @NotNull
  public List<VirtualFile> getDefaultMappings() {
    List<VirtualFile> result = new ArrayList<>();
    if (myIndexSourcesWithoutMappings) {
      result.add(null);
    }
    return result;
  }

  @Nullable
  public ScriptingFrameworkDescriptor getFrameworkDescriptor() {
    return myFrameworkDescriptor;
  }

  public void setFrameworkDescriptor(@Nullable ScriptingFrameworkDescriptor frameworkDescriptor) {
    myFrameworkDescriptor = frameworkDescriptor;
  }

  @Nullable
  public Set<Module> getAssociatedModules() {
    return myAssociatedModules;
  }

  public void setAssociatedModules(@Nullable Set<Module> associatedModules) {
    myAssociatedModules = associatedModules;
  }

  @Override
  public String toString() {
    return myName;
  }
}
