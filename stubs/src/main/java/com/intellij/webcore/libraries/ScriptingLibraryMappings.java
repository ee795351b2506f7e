// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.webcore.libraries;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which libraries apply to which folders or files. A null folder stands for the whole project; a
 * library applies to a file when it is mapped to the file, one of its parent folders or the project.
 */
public abstract class ScriptingLibraryMappings implements PersistentStateComponent<Element> {
  private static final String FILE = "file";
  private static final String URL = "url";
  private static final String LIBRARIES = "libraries";
  private static final String PROJECT_URL = "PROJECT";

  private final Project myProject;
  private final Map<VirtualFile, Set<String>> myMappings = new LinkedHashMap<>();

  protected ScriptingLibraryMappings(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  protected abstract ScriptingLibraryManager getLibraryManager();

  /**
   * Maps a folder to exactly this library; a null library removes the folder's mappings. With both
   * null, every mapping is dropped.
   */
  public void setMapping(@Nullable VirtualFile file, @Nullable ScriptingLibraryModel library) {
    synchronized (myMappings) {
      if (file == null && library == null) {
        myMappings.clear();
      }
      else if (library == null) {
        myMappings.remove(file);
      }
      else {
        Set<String> names = new LinkedHashSet<>();
        if (library instanceof CompoundLibrary) {
          for (ScriptingLibraryModel model : ((CompoundLibrary)library).getLibraries()) {
            names.add(model.getName());
          }
        }
        else {
          names.add(library.getName());
        }
        myMappings.put(file, names);
      }
    }
  }

  /**
   * The libraries mapped to each folder (null for the project); several libraries come as one {@link CompoundLibrary}.
   */
  @NotNull
  public Map<VirtualFile, ScriptingLibraryModel> getMappings() {
    Map<VirtualFile, ScriptingLibraryModel> result = new HashMap<>();
    synchronized (myMappings) {
      for (Map.Entry<VirtualFile, Set<String>> entry : myMappings.entrySet()) {
        List<ScriptingLibraryModel> models = findLibraries(entry.getValue());
        if (models.size() == 1) {
          result.put(entry.getKey(), models.get(0));
        }
        else if (!models.isEmpty()) {
          result.put(entry.getKey(), new CompoundLibrary(models));
        }
      }
    }
    return result;
  }

  @NotNull
  private List<ScriptingLibraryModel> findLibraries(@NotNull Collection<String> names) {
    List<ScriptingLibraryModel> models = new ArrayList<>();
    for (String name : names) {
      ScriptingLibraryModel model = getLibraryManager().getLibraryByName(name);
      if (model != null) {
        models.add(model);
      }
    }
    return models;
  }

  public void associate(@Nullable VirtualFile file, @NotNull String libraryName) {
    associate(file, libraryName, true);
  }

  public void associate(@Nullable VirtualFile file, @NotNull String libraryName, boolean notify) {
    synchronized (myMappings) {
      myMappings.computeIfAbsent(file, f -> new LinkedHashSet<>()).add(libraryName);
    }
    if (notify) {
      onAssociationsUpdated();
    }
  }

  public void associateWithProject(@NotNull String libraryName) {
    associate(null, libraryName);
  }

  public void disassociate(@Nullable VirtualFile file, @NotNull String libraryName) {
    synchronized (myMappings) {
      Set<String> names = myMappings.get(file);
      if (names != null) {
        names.remove(libraryName);
        if (names.isEmpty()) {
          myMappings.remove(file);
        }
      }
    }
    onAssociationsUpdated();
  }

  /**
   * Whether the library is mapped to the file itself (null: the project), not only to a folder containing it.
   */
  public boolean isAssociatedWith(@Nullable VirtualFile file, @NotNull String libraryName) {
    synchronized (myMappings) {
      Set<String> names = myMappings.get(file);
      return names != null && names.contains(libraryName);
    }
  }

  public boolean isAssociatedWithProject(@NotNull String libraryName) {
    synchronized (myMappings) {
      Set<String> names = myMappings.get(null);
      return names != null && names.contains(libraryName);
    }
  }

  /**
   * Whether the mapped folders include the whole project.
   */
  protected static boolean isAssociatedWithProject(@NotNull Collection<VirtualFile> mappings) {
    return mappings.contains(null);
  }

  /**
   * The folders (null for the project) the library is mapped to.
   */
  @NotNull
  public List<VirtualFile> getMappingsByLibraryName(@NotNull String libraryName) {
    List<VirtualFile> result = new ArrayList<>();
    synchronized (myMappings) {
      for (Map.Entry<VirtualFile, Set<String>> entry : myMappings.entrySet()) {
        if (entry.getValue().contains(libraryName)) {
          result.add(entry.getKey());
        }
      }
    }
    return result;
  }

  public boolean isLibraryInScopeFor(@Nullable VirtualFile file, @NotNull String libraryName) {
    synchronized (myMappings) {
      for (Map.Entry<VirtualFile, Set<String>> entry : myMappings.entrySet()) {
        if (entry.getValue().contains(libraryName) && covers(entry.getKey(), file)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Runs the consumer on each library that applies to the file.
   */
  public void forEachLibraryInScopeForFile(@Nullable VirtualFile file, @NotNull Consumer<ScriptingLibraryModel> consumer) {
    Set<String> names = new LinkedHashSet<>();
    synchronized (myMappings) {
      for (Map.Entry<VirtualFile, Set<String>> entry : myMappings.entrySet()) {
        if (covers(entry.getKey(), file)) {
          names.addAll(entry.getValue());
        }
      }
    }
    for (ScriptingLibraryModel model : findLibraries(names)) {
      consumer.accept(model);
    }
  }

  private static boolean covers(@Nullable VirtualFile root, @Nullable VirtualFile file) {
    return root == null || file != null && VfsUtilCore.isAncestor(root, file, false);
  }

  public boolean isEmpty() {
    synchronized (myMappings) {
      return myMappings.isEmpty();
    }
  }

  /**
   * Drops the mappings to libraries that no longer exist.
   */
  public void updateMappings() {
    synchronized (myMappings) {
      for (Set<String> names : myMappings.values()) {
        names.removeIf(name -> getLibraryManager().getLibraryByName(name) == null);
      }
      myMappings.values().removeIf(Set::isEmpty);
    }
  }

  protected void onAssociationsUpdated() {
  }

  @Override
  public Element getState() {
    Element state = new Element("state");
    synchronized (myMappings) {
      for (Map.Entry<VirtualFile, Set<String>> entry : myMappings.entrySet()) {
        Element fileElement = new Element(FILE);
        fileElement.setAttribute(URL, entry.getKey() == null ? PROJECT_URL : entry.getKey().getUrl());
        fileElement.setAttribute(LIBRARIES, "{" + String.join(", ", entry.getValue()) + "}");
        state.addContent(fileElement);
      }
    }
    return state;
  }

  @Override
  public void loadState(@NotNull Element state) {
    synchronized (myMappings) {
      myMappings.clear();
      for (Object child : state.getChildren(FILE)) {
        Element fileElement = (Element)child;
        String url = fileElement.getAttributeValue(URL);
        String libraries = fileElement.getAttributeValue(LIBRARIES);
        if (url == null || libraries == null) {
          continue;
        }
        VirtualFile file = PROJECT_URL.equals(url) ? null : VirtualFileManager.getInstance().findFileByUrl(url);
        if (file == null && !PROJECT_URL.equals(url)) {
          continue;
        }
        Set<String> names = new LinkedHashSet<>();
        String list = libraries.trim();
        if (list.startsWith("{") && list.endsWith("}")) {
          list = list.substring(1, list.length() - 1);
        }
        for (String name : list.split(",")) {
          if (!name.trim().isEmpty()) {
            names.add(name.trim());
          }
        }
        if (!names.isEmpty()) {
          myMappings.put(file, names);
        }
      }
    }
  }

  /**
   * Several libraries mapped to the same folder.
   */
  public static class CompoundLibrary extends ScriptingLibraryModel {
    private final List<ScriptingLibraryModel> myLibraries;

    public CompoundLibrary(@NotNull List<ScriptingLibraryModel> libraries) {
      super(joinNames(libraries), VirtualFile.EMPTY_ARRAY, VirtualFile.EMPTY_ARRAY, new String[0], LibraryLevel.PROJECT, false);
      myLibraries = Collections.unmodifiableList(new ArrayList<>(libraries));
    }

    private static String joinNames(@NotNull List<ScriptingLibraryModel> libraries) {
      List<String> names = new ArrayList<>();
      for (ScriptingLibraryModel library : libraries) {
        names.add(library.getName());
      }
      return String.join(", ", names);
    }

    @NotNull
    public List<ScriptingLibraryModel> getLibraries() {
      return myLibraries;
    }

    @NotNull
    @Override
    public Set<VirtualFile> getSourceFiles() {
      Set<VirtualFile> result = new LinkedHashSet<>();
      for (ScriptingLibraryModel library : myLibraries) {
        result.addAll(library.getSourceFiles());
      }
      return result;
    }

    @NotNull
    @Override
    public Set<VirtualFile> getCompactFiles() {
      Set<VirtualFile> result = new LinkedHashSet<>();
      for (ScriptingLibraryModel library : myLibraries) {
        result.addAll(library.getCompactFiles());
      }
      return result;
    }
  }
}
