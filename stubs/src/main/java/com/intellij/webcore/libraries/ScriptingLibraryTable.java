// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries;

import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The libraries of one kind, by name: the project's and the predefined ones.
 */
public class ScriptingLibraryTable {
  private final Map<String, ScriptingLibraryModel> myLibraries = new LinkedHashMap<>();

  @NotNull
  public ScriptingLibraryModel createLibrary(@NotNull String name,
                                             VirtualFile @NotNull [] sourceFiles,
                                             VirtualFile @NotNull [] compactFiles,
                                             String @NotNull [] docUrls,
                                             @NotNull ScriptingLibraryModel.LibraryLevel level,
                                             boolean indexSourcesWithoutMappings) {
    ScriptingLibraryModel model = new ScriptingLibraryModel(name, sourceFiles, compactFiles, docUrls, level, indexSourcesWithoutMappings);
    myLibraries.put(name, model);
    return model;
  }

  public void addPredefinedLibrary(@NotNull ScriptingLibraryModel model) {
    myLibraries.put(model.getName(), model);
  }

  public void removeLibrary(@NotNull ScriptingLibraryModel model) {
    myLibraries.remove(model.getName(), model);
  }

  @Nullable
  public ScriptingLibraryModel getLibraryByName(@NotNull String name) {
    return myLibraries.get(name);
  }

  /**
   * The model of a library entry, found by the library's name.
   */
  @Nullable
  public ScriptingLibraryModel getModel(@Nullable Library library) {
    if (library == null || library.getName() == null) {
      return null;
    }
    return myLibraries.get(library.getName());
  }

  public ScriptingLibraryModel @NotNull [] getLibraries() {
    return myLibraries.values().toArray(ScriptingLibraryModel.EMPTY_ARRAY);
  }

  @NotNull
  public List<ScriptingLibraryModel> getLibraries(@NotNull ScriptingLibraryModel.LibraryLevel level) {
    List<ScriptingLibraryModel> result = new ArrayList<>();
    for (ScriptingLibraryModel model : myLibraries.values()) {
      if (model.getLibraryLevel() == level) {
        result.add(model);
      }
    }
    return result;
  }

  @Nullable
  public VirtualFile getMatchingFile(@NotNull String fileName) {
    for (ScriptingLibraryModel model : myLibraries.values()) {
      for (VirtualFile file : model.getAllFiles()) {
        if (file != null && fileName.equals(file.getName())) {
          return file;
        }
      }
    }
    return null;
  }
}
