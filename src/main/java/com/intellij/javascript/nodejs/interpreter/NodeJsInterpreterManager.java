/*
 * A per-project service that persists the chosen Node.js interpreter reference in project
 * properties under one key and caches it, along with whether it resolves, in volatile fields.
 * getInterpreterRef loads the stored name on first use and falls back to a node-from-PATH ref when
 * the value is empty or "project". setInterpreterRef updates the cache, resets the availability
 * cache, and writes or removes the key. isClonedFromDefaultProject compares the stored value with
 * the default project's.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsInterpreterManager {

  private static final String NODEJS_INTERPRETER_PATH = "nodejs_interpreter_path";
  private static final String NODEJS_INTERPRETER_PATH_STUCK_IN_DEFAULT_PROJECT = "nodejs_interpreter_path.stuck_in_default_project";
  private static final String NPM_PATH_RESET_FOR_DEFAULT_PROJECT = "nodejs_npm_path_reset_for_default_project";

  private final Project myProject;
  /**
   * Null means not loaded yet; getInterpreterRef fills it from the properties.
   */
  private volatile NodeJsInterpreterRef myInterpreterRef;
  /**
   * Null means unknown; isInterpreterAvailable recomputes it on the next call.
   */
  private volatile Boolean myInterpreterAvailable;

  public NodeJsInterpreterManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static NodeJsInterpreterManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, NodeJsInterpreterManager.class);
  }

  @NotNull
  public NodeJsInterpreterRef getInterpreterRef() {
    // Read once into a local, so the null check and the return see the same value.
    NodeJsInterpreterRef interpreterRef = myInterpreterRef;
    if (interpreterRef == null) {
      PropertiesComponent propertiesComponent = PropertiesComponent.getInstance(myProject);
      String reference = propertiesComponent.getValue(NODEJS_INTERPRETER_PATH);
      // An empty value or the literal "project" both fall back to the node-from-PATH ref.
      if (StringUtil.isNotEmpty(reference) && !"project".equals(reference)) {
        interpreterRef = NodeJsInterpreterRef.create(reference);
      }
      else {
        interpreterRef = NodeJsLocalInterpreterType.createNodeFromPathRef();
      }
      myInterpreterRef = interpreterRef;
    }
    return interpreterRef;
  }

  public void setInterpreterRef(@Nullable NodeJsInterpreterRef interpreterRef) {
    // Setting null removes the key below, so the next getInterpreterRef reloads and returns the
    // node-from-PATH ref.
    myInterpreterRef = interpreterRef;
    myInterpreterAvailable = null;

    PropertiesComponent propertiesComponent = PropertiesComponent.getInstance(myProject);
    if (interpreterRef == null) {
      propertiesComponent.unsetValue(NODEJS_INTERPRETER_PATH);
    }
    else {
      if (interpreterRef.isProjectRef()) {
        throw new IllegalStateException("Project interpreter cannot be set to itself");
      }
      propertiesComponent.setValue(NODEJS_INTERPRETER_PATH, interpreterRef.getReferenceName());
    }
  }

  @Nullable
  public NodeJsInterpreter getInterpreter() {
    // Resolves without aliases, unlike NodeJsInterpreterField.getInterpreter, which uses resolve.
    return getInterpreterRef().resolveWithoutAliases(myProject);
  }

  boolean isClonedFromDefaultProject() {
    if (myProject.isDefault()) {
      return false;
    }
    Project defaultProject = ProjectManager.getInstance().getDefaultProject();
    PropertiesComponent defaultProjectPropertiesComponent = PropertiesComponent.getInstance(defaultProject);
    // Each call from a non-default project also clears these two keys on the default project.
    defaultProjectPropertiesComponent.unsetValue(NODEJS_INTERPRETER_PATH_STUCK_IN_DEFAULT_PROJECT);
    defaultProjectPropertiesComponent.unsetValue(NPM_PATH_RESET_FOR_DEFAULT_PROJECT);

    String defaultProjectInterpreterPath = defaultProjectPropertiesComponent.getValue(NODEJS_INTERPRETER_PATH);
    String interpreterPath = PropertiesComponent.getInstance(myProject).getValue(NODEJS_INTERPRETER_PATH);

    // True only when the default project has a value and this project stores the identical string;
    // for example, a value "a" in both gives true, while missing in the default project gives
    // false.
    return defaultProjectInterpreterPath != null && defaultProjectInterpreterPath.equals(interpreterPath);
  }

  public boolean isInterpreterAvailable() {
    Boolean available = myInterpreterAvailable;
    if (available == null) {
      // Cached until the next setInterpreterRef, so later changes that affect resolution are not
      // noticed before then.
      available = getInterpreter() != null;
      myInterpreterAvailable = available;
    }
    return available;
  }

  @Deprecated
  @Nullable
  public NodeJsInterpreter getDefault() {
    return getInterpreter();
  }

  @Deprecated
  public void setDefault(@Nullable NodeJsInterpreter interpreter) {
    setInterpreterRef(NodeJsInterpreterRef.create(interpreter));
  }
}
