/*
 * Keeps the project's Grunt build files and their last known task lists, and persists them as XML
 * through the platform state mechanism. getState walks every registered build file and writes its
 * path, plus its alias and core tasks when a Grunt structure is cached for it. loadState reverses
 * this: it rebuilds one GruntfileStructure per readable file and registers it with the base
 * manager. fetchGruntStructure narrows the base fetch callbacks to Grunt structure types. The
 * detection flag and the sorting mode are stored as attributes of the same root element.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtFileStructure;
import com.intellij.lang.javascript.buildTools.base.JsbtSortingMode;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.CatchingConsumer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State is written to the cache file, and the workspace file is listed as a deprecated storage,
 * which the platform still reads from but no longer writes to.
 */
@State(
  name = "JsBuildToolGruntFileManager",
  storages = {@Storage(StoragePathMacros.CACHE_FILE), @Storage(value = StoragePathMacros.WORKSPACE_FILE, deprecated = true)}
)
public class GruntfileManager extends JsbtFileManager implements PersistentStateComponent<Element> {
  // These tag and attribute names define the saved XML format, so renaming any of them leaves
  // previously saved state unreadable.
  private static final String GRUNTFILE_TAG = "gruntfile";
  private static final String DETECTION_DONE_ATTR = "detection-done";
  private static final String SORTING_ATTR = "sorting";
  private static final String PATH_ATTR = "path";

  private static final String ALIAS_TASK_TAG = "alias-task";
  private static final String TASK_NAME_ATTR = "name";
  private static final String TASK_INFO_ATTR = "info";
  private static final String TASK_FILE_PATH_ATTR = "file-path";
  private static final String MULTI_ATTR = "multi";
  private static final String ALIAS_TASK_DEPENDENCY_TAG = "dependency";

  private static final String CORE_TASK_TAG = "core-task";
  private static final String CORE_TASK_TARGET_TAG = "target";

  public GruntfileManager(@NotNull Project project) {
    super(project, GruntService.getInstance());
  }

  public static GruntfileManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, GruntfileManager.class);
  }

  @Override
  @Nullable
  public GruntfileStructure getCachedStructure(@NotNull VirtualFile gruntfile) {
    return (GruntfileStructure)super.getCachedStructure(gruntfile);
  }

  // Wraps the caller's Grunt-typed consumer in a base-typed one, so errors pass straight through
  // and results are cast on the way back.
  public void fetchGruntStructure(@NotNull VirtualFile gruntfile, @NotNull final CatchingConsumer<GruntfileStructure, JsbtTaskFetchException> consumer) {
    super.fetchStructure(gruntfile, new CatchingConsumer<JsbtFileStructure, JsbtTaskFetchException>() {
      @Override
      public void consume(JsbtTaskFetchException e) {
        consumer.consume(e);
      }

      @Override
      public void consume(JsbtFileStructure structure) {
        // The cast only succeeds when the base manager yields a GruntfileStructure; any other
        // structure type would throw ClassCastException here.
        consumer.consume((GruntfileStructure)structure);
      }
    });
  }

  @Nullable
  @Override
  public Element getState() {
    Element parent = new Element("gruntfiles");
    // The attribute is written only when detection is done, and on load an absent attribute reads
    // as false because Boolean.parseBoolean(null) returns false.
    if (isDetectionDone()) {
      parent.setAttribute(DETECTION_DONE_ATTR, Boolean.TRUE.toString());
    }
    parent.setAttribute(SORTING_ATTR, getSortingMode().name());
    for (VirtualFile buildfile : getBuildfiles()) {
      // tryCast gives null when nothing is cached or the cached structure is not a Grunt one, and
      // then only the path is saved, so the file is listed again after reload but with no tasks.
      GruntfileStructure gruntfileStructure = ObjectUtils.tryCast(getCachedStructure(buildfile), GruntfileStructure.class);
      Element gruntfileElement = new Element(GRUNTFILE_TAG);
      gruntfileElement.setAttribute(PATH_ATTR, buildfile.getPath());
      parent.addContent(gruntfileElement);
      if (gruntfileStructure != null) {
        for (GruntAliasTask task : gruntfileStructure.getAliasTasks()) {
          gruntfileElement.addContent(aliasTaskToXml(task));
        }
        for (GruntCoreTask task : gruntfileStructure.getCoreTasks()) {
          gruntfileElement.addContent(coreTaskToXml(task));
        }
      }
    }
    return parent;
  }

  @NotNull
  private static Element aliasTaskToXml(@NotNull GruntAliasTask task) {
    Element element = new Element(ALIAS_TASK_TAG);
    element.setAttribute(TASK_NAME_ATTR, task.getName());
    if (task.getInfo() != null) {
      element.setAttribute(TASK_INFO_ATTR, task.getInfo());
    }
    if (task.getFilePath() != null) {
      element.setAttribute(TASK_FILE_PATH_ATTR, task.getFilePath());
    }
    // Each dependency becomes a child element that holds its name in a value attribute, and
    // createAliasTask reads it back with the matching JDOMExternalizerUtil call.
    JDOMExternalizerUtil.addChildrenWithValueAttribute(element, ALIAS_TASK_DEPENDENCY_TAG, task.getDependencies());
    return element;
  }

  @NotNull
  private static Element coreTaskToXml(@NotNull GruntCoreTask task) {
    Element element = new Element(CORE_TASK_TAG);
    element.setAttribute(TASK_NAME_ATTR, task.getName());
    if (task.getInfo() != null) {
      element.setAttribute(TASK_INFO_ATTR, task.getInfo());
    }
    if (task.getFilePath() != null) {
      element.setAttribute(TASK_FILE_PATH_ATTR, task.getFilePath());
    }
    element.setAttribute(MULTI_ATTR, Boolean.toString(task.isMulti()));
    // Only target names are persisted, not the target task objects; on load these names are handed
    // to the GruntCoreTask constructor.
    List<String> targets = ContainerUtil.map(task.getTargetTasks(), targetTask -> targetTask.getTargetName());
    JDOMExternalizerUtil.addChildrenWithValueAttribute(element, CORE_TASK_TARGET_TAG, targets);
    return element;
  }

  @Override
  public void loadState(@NotNull Element state) {
    if (state == null) {
      return;
    }
    // Clearing first makes a load replace the registered files instead of merging with them, so
    // calling loadState twice does not duplicate entries.
    clearAllBuildfiles();
    if (Boolean.parseBoolean(state.getAttributeValue(DETECTION_DONE_ATTR))) {
      setDetectionDone();
    }
    // DEFINITION_ORDER is passed to findByName as the default for the stored sorting name.
    setSortingMode(JsbtSortingMode.findByName(state.getAttributeValue(SORTING_ATTR), JsbtSortingMode.DEFINITION_ORDER));

    List<Element> elements = state.getChildren(GRUNTFILE_TAG);
    for (Element element : elements) {
      String path = element.getAttributeValue(PATH_ATTR);
      // An entry is skipped when its path is empty, no file exists there, the file is invalid or
      // it is a directory, so such entries drop out of the list at the next save.
      if (StringUtil.isNotEmpty(path)) {
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
        if (file != null && file.isValid() && !file.isDirectory()) {
          GruntfileStructure structure = new GruntfileStructure(file);
          List<GruntAliasTask> aliasTasks = new ArrayList<>();
          for (Element aliasTaskElement : (List<Element>)element.getChildren(ALIAS_TASK_TAG)) {
            GruntAliasTask aliasTask = createAliasTask(structure, aliasTaskElement);
            if (aliasTask != null) {
              aliasTasks.add(aliasTask);
            }
          }
          List<GruntCoreTask> coreTasks = new ArrayList<>();
          for (Element coreTaskElement : (List<Element>)element.getChildren(CORE_TASK_TAG)) {
            GruntCoreTask coreTask = createCoreTask(structure, coreTaskElement);
            if (coreTask != null) {
              coreTasks.add(coreTask);
            }
          }
          // The tasks are attached before the structure is registered, so it is never registered
          // with its initial empty lists.
          structure.setTasks(aliasTasks, coreTasks);
          addBuildfileStructure(structure);
        }
      }
    }
  }

  @Nullable
  private static GruntAliasTask createAliasTask(@NotNull GruntfileStructure structure, @NotNull Element aliasTaskElement) {
    String name = aliasTaskElement.getAttributeValue(TASK_NAME_ATTR);
    // Elements without a name are dropped, while info and file path may stay null because getState
    // writes those attributes only when they are set.
    if (name != null) {
      String info = aliasTaskElement.getAttributeValue(TASK_INFO_ATTR);
      String filePath = aliasTaskElement.getAttributeValue(TASK_FILE_PATH_ATTR);
      boolean multi = Boolean.parseBoolean(aliasTaskElement.getAttributeValue(MULTI_ATTR));
      List<String> dependencies = JDOMExternalizerUtil.getChildrenValueAttributes(aliasTaskElement, ALIAS_TASK_DEPENDENCY_TAG);
      return new GruntAliasTask(structure, name, info, filePath, multi, dependencies);
    }
    return null;
  }

  @Nullable
  private static GruntCoreTask createCoreTask(@NotNull GruntfileStructure structure, @NotNull Element coreTaskElement) {
    String name = coreTaskElement.getAttributeValue(TASK_NAME_ATTR);
    if (name != null) {
      String info = coreTaskElement.getAttributeValue(TASK_INFO_ATTR);
      String filePath = coreTaskElement.getAttributeValue(TASK_FILE_PATH_ATTR);
      boolean multi = Boolean.parseBoolean(coreTaskElement.getAttributeValue(MULTI_ATTR));
      List<String> targets = JDOMExternalizerUtil.getChildrenValueAttributes(coreTaskElement, CORE_TASK_TARGET_TAG);
      return new GruntCoreTask(structure, name, info, filePath, multi, targets);
    }
    return null;
  }
}
