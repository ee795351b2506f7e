/*
 * A project service that keeps the package.json buildfiles of the npm tool window and saves them
 * in the workspace file. getState writes a packageJsonFiles element with an optional
 * detection-done flag, the sorting mode name and one packageJson child per buildfile path.
 * loadState reads the same form back and drops any path that no longer resolves to a valid local
 * file.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.lang.javascript.buildTools.base.JsbtFileManager;
import com.intellij.lang.javascript.buildTools.base.JsbtSortingMode;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The package.json files shown in the npm tool window, with their scripts.
 */
@State(name = "JsBuildToolPackageJson", storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public class PackageJsonFileManager extends JsbtFileManager implements PersistentStateComponent<Element> {
  private static final String PACKAGE_JSON_TAG = "packageJson";
  private static final String PATH_ATTR = "path";
  private static final String DETECTION_DONE_ATTR = "detection-done";
  private static final String SORTING_ATTR = "sorting";

  public PackageJsonFileManager(@NotNull Project project) {
    super(project, NpmScriptsService.getInstance());
  }

  @NotNull
  public static PackageJsonFileManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PackageJsonFileManager.class);
  }

  @Nullable
  @Override
  public NpmScriptsStructure getCachedStructure(@NotNull VirtualFile packageJson) {
    // Narrows the cached structure of the base manager to the npm type for callers.
    return (NpmScriptsStructure)super.getCachedStructure(packageJson);
  }

  @Nullable
  @Override
  public Element getState() {
    Element state = new Element("packageJsonFiles");
    // The detection flag is written only when set. An absent attribute parses as false in
    // loadState, so the flag stays unset.
    if (isDetectionDone()) {
      state.setAttribute(DETECTION_DONE_ATTR, Boolean.TRUE.toString());
    }
    // The enum constant name is stored, and loadState reads it back with findByName.
    state.setAttribute(SORTING_ATTR, getSortingMode().name());
    for (VirtualFile packageJson : getBuildfiles()) {
      Element element = new Element(PACKAGE_JSON_TAG);
      element.setAttribute(PATH_ATTR, packageJson.getPath());
      state.addContent(element);
    }
    return state;
  }

  @Override
  public void loadState(@NotNull Element state) {
    // Existing buildfiles are cleared first, so loading replaces the list instead of adding to it.
    clearAllBuildfiles();
    if (Boolean.parseBoolean(state.getAttributeValue(DETECTION_DONE_ATTR))) {
      setDetectionDone();
    }
    // Definition order is passed as the default for a missing or unrecognised sorting name.
    setSortingMode(JsbtSortingMode.findByName(state.getAttributeValue(SORTING_ATTR), JsbtSortingMode.DEFINITION_ORDER));
    for (Object child : state.getChildren(PACKAGE_JSON_TAG)) {
      String path = ((Element)child).getAttributeValue(PATH_ATTR);
      // Empty or missing paths, paths with no local file, invalid files and directories are
      // skipped. Each remaining file is added with a new NpmScriptsStructure.
      VirtualFile packageJson = StringUtil.isNotEmpty(path) ? LocalFileSystem.getInstance().findFileByPath(path) : null;
      if (packageJson != null && packageJson.isValid() && !packageJson.isDirectory()) {
        addBuildfileStructure(new NpmScriptsStructure(packageJson));
      }
    }
  }
}
