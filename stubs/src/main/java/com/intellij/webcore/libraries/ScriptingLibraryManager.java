// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryKind;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ThreeState;
import java.util.ArrayList;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The scripting libraries of one library kind in a project, kept in an in-memory table.
 */
public abstract class ScriptingLibraryManager {
  private final Project myProject;
  private final LibraryKind myLibraryKind;
  private ScriptingLibraryTable myLibraryTable;

  protected ScriptingLibraryManager(@NotNull Project project, @NotNull LibraryKind libraryKind) {
    myProject = project;
    myLibraryKind = libraryKind;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  /**
   * Puts the predefined libraries into a freshly made table.
   */
  protected abstract void initPredefinedLibraries(@NotNull ScriptingLibraryTable libraryTable);

  @NotNull
  public abstract ScriptingLibraryMappings getLibraryMappings();

  @NotNull
  public synchronized ScriptingLibraryTable getScriptingLibraryTable() {
    if (myLibraryTable == null) {
      myLibraryTable = new ScriptingLibraryTable();
      initPredefinedLibraries(myLibraryTable);
    }
    return myLibraryTable;
  }

  /**
   * The project's or the application's library table of this level; the tables here hold no library.
   */
  @NotNull
  public LibraryTable getLibraryTable(@NotNull ScriptingLibraryModel.LibraryLevel level) {
    return new LibraryTable() {
      @Override
      public Library @NotNull [] getLibraries() {
        return new Library[0];
      }

      @Override
      public Library getLibraryByName(@NotNull String name) {
        return null;
      }
    };
  }

  @NotNull
  public ScriptingLibraryModel createLibrary(@NotNull String name,
                                             VirtualFile @NotNull [] sourceFiles,
                                             VirtualFile @NotNull [] compactFiles,
                                             String @NotNull [] docUrls,
                                             @NotNull ScriptingLibraryModel.LibraryLevel level,
                                             boolean indexSourcesWithoutMappings) {
    return getScriptingLibraryTable().createLibrary(name, sourceFiles, compactFiles, docUrls, level, indexSourcesWithoutMappings);
  }

  public void updateLibrary(@NotNull String oldName,
                            @NotNull String name,
                            VirtualFile @NotNull [] sourceFiles,
                            VirtualFile @NotNull [] compactFiles,
                            String @NotNull [] docUrls) {
    ScriptingLibraryTable table = getScriptingLibraryTable();
    ScriptingLibraryModel model = table.getLibraryByName(oldName);
    if (model == null) {
      return;
    }
    table.removeLibrary(model);
    model.setName(name);
    model.setSourceFiles(sourceFiles);
    model.setCompactFiles(compactFiles);
    model.setDocUrls(docUrls);
    table.addPredefinedLibrary(model);
  }

  public void removeLibrary(@NotNull ScriptingLibraryModel library) {
    getScriptingLibraryTable().removeLibrary(library);
  }

  @Nullable
  public ScriptingLibraryModel getLibraryByName(@NotNull String name) {
    return getScriptingLibraryTable().getLibraryByName(name);
  }

  public ScriptingLibraryModel @NotNull [] getAllLibraries() {
    return getScriptingLibraryTable().getLibraries();
  }

  public ScriptingLibraryModel @NotNull [] getLibraries(@NotNull ScriptingLibraryModel.LibraryLevel level) {
    return ScriptingLibraryModel.toArray(getScriptingLibraryTable().getLibraries(level));
  }

  public ScriptingLibraryModel @NotNull [] getPredefinedLibraries() {
    return getLibraries(ScriptingLibraryModel.LibraryLevel.PREDEFINED);
  }

  @Nullable
  public VirtualFile getMatchingFile(@NotNull String fileName) {
    return getScriptingLibraryTable().getMatchingFile(fileName);
  }

  /**
   * The library whose source or compact files hold the file; null when no library does.
   */
  @Nullable
  public ScriptingLibraryModel findLibrary(@NotNull VirtualFile file) {
    for (ScriptingLibraryModel model : getAllLibraries()) {
      if (model.getSourceFiles().contains(file) || model.getCompactFiles().contains(file)) {
        return model;
      }
    }
    return null;
  }

  /**
   * Whether the file is a source or compact file of one of the libraries.
   */
  public boolean isLibraryFile(@NotNull VirtualFile file) {
    return findLibrary(file) != null;
  }

  /**
   * YES when the file is a compact file of a library, NO when it is a source file of one, UNSURE otherwise.
   */
  @NotNull
  public ThreeState getFileState(@NotNull VirtualFile file) {
    for (ScriptingLibraryModel model : getAllLibraries()) {
      if (model.getCompactFiles().contains(file)) {
        return ThreeState.YES;
      }
      if (model.getSourceFiles().contains(file)) {
        return ThreeState.NO;
      }
    }
    return ThreeState.UNSURE;
  }

  /**
   * Applies the changes made to the libraries; they are applied at once here.
   */
  public void commitChanges() {
    commitChanges(true);
  }

  public void commitChanges(boolean fireRootsChangedEvent) {
    getLibraryMappings().updateMappings();
  }

  /**
   * The files of the project's libraries of this kind; there are no project library tables here.
   */
  @NotNull
  public static Collection<VirtualFile> getAllLibraryFiles(@NotNull Project project, @NotNull LibraryKind libraryKind) {
    return new ArrayList<>();
  }
}
