/*
 * Project service that keeps the known gulpfiles with their task lists and persists them between
 * sessions. getState turns each valid, non-directory buildfile and its cached structure into plain
 * serializable beans; loadState does the reverse, rebuilding structures from stored task names and
 * dependencies without parsing the files again. The detection-done flag and the sorting mode are
 * saved and restored with the same state. State goes to the cache file, with the workspace file
 * listed as a deprecated storage.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtSortingMode;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "JsGulpfileManager", storages = {
  @Storage(StoragePathMacros.CACHE_FILE),
  @Storage(value = StoragePathMacros.WORKSPACE_FILE, deprecated = true)
})
public class GulpfileManager extends JsbtFileManager implements PersistentStateComponent<GulpfileManager.ManagerState> {

  @NotNull
  public static GulpfileManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, GulpfileManager.class);
  }

  // The base class receives the Gulp service instance that it works with.
  public GulpfileManager(@NotNull Project project) {
    super(project, GulpService.getInstance());
  }

  @Override
  @Nullable
  public GulpfileStructure getCachedStructure(@NotNull VirtualFile gulpfile) {
    // Narrows the base result to the Gulp type; loadState only adds GulpfileStructure instances.
    return (GulpfileStructure)super.getCachedStructure(gulpfile);
  }

  @Override
  @Nullable
  public ManagerState getState() {
    // Files that became invalid or turned into directories are dropped here and so are not saved.
    // A file with no cached structure is still saved, with an empty task list.
    List<GulpfileState> gulpfileStates = new ArrayList<>();
    for (VirtualFile gulpfile : getBuildfiles()) {
      if (gulpfile.isValid() && !gulpfile.isDirectory()) {
        GulpfileState gulpfileState = toGulpfileState(gulpfile, getCachedStructure(gulpfile));
        gulpfileStates.add(gulpfileState);
      }
    }
    ManagerState state = new ManagerState();
    state.setGulpfileStates(gulpfileStates);
    state.setDetectionDone(isDetectionDone());
    state.mySortingMode = getSortingMode();
    return state;
  }

  @NotNull
  private static GulpfileState toGulpfileState(@NotNull VirtualFile gulpfile, @Nullable GulpfileStructure structure) {
    GulpfileState state = new GulpfileState();
    state.setPath(gulpfile.getPath());
    if (structure != null) {
      List<GulpTaskState> taskStates = ContainerUtil.map(structure.getTasks(), task -> {
        GulpTaskState taskState = new GulpTaskState();
        taskState.setName(task.getName());
        taskState.setDependencies(task.getDependencies());
        return taskState;
      });
      state.setTasks(taskStates);
    }
    return state;
  }

  @Override
  public void loadState(@NotNull ManagerState state) {
    // Replaces rather than merges: existing buildfiles are cleared first. Stored paths that no
    // longer resolve to an existing regular file are skipped, so their tasks are lost.
    clearAllBuildfiles();
    for (GulpfileState gulpfileState : state.getGulpfileStates()) {
      VirtualFile gulpfile = LocalFileSystem.getInstance().findFileByPath(gulpfileState.getPath());
      if (gulpfile != null && gulpfile.isValid() && !gulpfile.isDirectory()) {
        GulpfileStructure structure = new GulpfileStructure(gulpfile);
        // Each rebuilt task is linked to the new structure that owns it.
        List<GulpTask> tasks = ContainerUtil.map(gulpfileState.getTasks(), taskState -> new GulpTask(structure, taskState.getName(), taskState.getDependencies()));
        structure.setTasks(tasks);
        addBuildfileStructure(structure);
      }
    }
    // A stored false value makes no call here.
    if (state.isDetectionDone()) {
      setDetectionDone();
    }
    // State without a sorting tag falls back to definition order.
    setSortingMode(ObjectUtils.notNull(state.mySortingMode, JsbtSortingMode.DEFINITION_ORDER));
  }

  @NotNull
  private static <E> List<E> notNullList(@Nullable List<E> list) {
    if (list != null) {
      return list;
    }
    return new ArrayList<>();
  }

  // Bean for one gulpfile: its path under gulpfile-path and one task child per task.
  public static class GulpfileState {
    private String myPath;
    private List<GulpTaskState> myTasks = new ArrayList<>();

    @Tag("gulpfile-path")
    public String getPath() {
      return myPath;
    }

    public void setPath(String path) {
      myPath = path;
    }

    @XCollection(elementName = "task", style = XCollection.Style.v2)
    public List<GulpTaskState> getTasks() {
      return myTasks;
    }

    public void setTasks(List<GulpTaskState> tasks) {
      myTasks = notNullList(tasks);
    }
  }

  // Bean for one task: its name and the names of the tasks it depends on.
  public static class GulpTaskState {
    private String myName;
    private List<String> myDependencies = new ArrayList<>();

    @Tag("task-name")
    public String getName() {
      return myName;
    }

    public void setName(String name) {
      myName = name;
    }

    @XCollection(style = XCollection.Style.v2, elementName = "dependency")
    public List<String> getDependencies() {
      return myDependencies;
    }

    public void setDependencies(List<String> dependencies) {
      myDependencies = notNullList(dependencies);
    }
  }

  // Root bean of the saved state; mySortingMode is a public field serialized directly and may be
  // null when absent.
  public static class ManagerState {
    private List<GulpfileState> myGulpfileStates = new ArrayList<>();
    private boolean myDetectionDone = false;
    @Tag("sorting")
    public JsbtSortingMode mySortingMode;

    @XCollection(propertyElementName = "gulpfiles", elementName = "gulpfile")
    public List<GulpfileState> getGulpfileStates() {
      return myGulpfileStates;
    }

    public void setGulpfileStates(List<GulpfileState> gulpfileStates) {
      myGulpfileStates = notNullList(gulpfileStates);
    }

    @Tag("detection-done")
    public boolean isDetectionDone() {
      return myDetectionDone;
    }

    public void setDetectionDone(boolean detectionDone) {
      myDetectionDone = detectionDone;
    }
  }
}
