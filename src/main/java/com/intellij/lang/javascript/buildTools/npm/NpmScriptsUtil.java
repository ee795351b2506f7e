/*
 * Static helpers that read package.json through the JSON PSI. They list the script names in file
 * order, find one script's property, and test whether a property sits under the top-level
 * "scripts" object. The two lookups run in read actions and share findRootObject. That method
 * gives null for a disposed project, an invalid file, a PSI file that is not a JsonFile, or a
 * top-level value that is not an object.
 */
package com.intellij.lang.javascript.buildTools.npm;

import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskFetchException;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the "scripts" of package.json files.
 */
public final class NpmScriptsUtil {
  private static final String SCRIPTS = "scripts";

  private NpmScriptsUtil() {
  }

  /**
   * @return the scripts of the package.json, in the order they are written
   */
  @NotNull
  public static NpmScriptsStructure listTasks(@NotNull Project project, @NotNull VirtualFile packageJson) throws JsbtTaskFetchException {
    // A missing root object is reported as a syntax error of the buildfile. A missing or
    // non-object "scripts" value only gives an empty script list. The structure is created before
    // its scripts because each NpmScript refers back to it, and setScripts then receives the
    // finished list.
    return ReadAction.compute(() -> {
      JsonObject root = findRootObject(project, packageJson);
      if (root == null) {
        throw JsbtTaskFetchException.newBuildfileSyntaxError(packageJson);
      }
      NpmScriptsStructure structure = new NpmScriptsStructure(packageJson);
      List<NpmScript> scripts = new ArrayList<>();
      JsonObject scriptsObject = getScriptsObject(root);
      if (scriptsObject != null) {
        for (JsonProperty property : scriptsObject.getPropertyList()) {
          // Each property becomes its own NpmScript, so duplicate keys in "scripts" give duplicate
          // entries.
          scripts.add(new NpmScript(structure, property.getName()));
        }
      }
      structure.setScripts(scripts);
      return structure;
    });
  }

  /**
   * @return the property of the script in the "scripts" of the package.json
   */
  @Nullable
  public static JsonProperty findScriptProperty(@NotNull Project project, @NotNull VirtualFile packageJson, @NotNull String scriptName) {
    return ReadAction.compute(() -> {
      JsonObject root = findRootObject(project, packageJson);
      JsonObject scriptsObject = root != null ? getScriptsObject(root) : null;
      // The result is null when the file cannot be read as a JSON object, has no "scripts" object,
      // or has no script by that name.
      return scriptsObject != null ? scriptsObject.findProperty(scriptName) : null;
    });
  }

  /**
   * Whether the property is a script: a property of the "scripts" of a package.json.
   */
  public static boolean isScriptProperty(@NotNull JsonProperty property) {
    // Walks up two levels: the script property, its parent object, and then the "scripts"
    // property. That property must be the top-level property containing itself, so a "scripts" key
    // nested deeper, for example inside another object, does not count.
    PsiElement scriptsObject = property.getParent();
    if (!(scriptsObject instanceof JsonObject)) {
      return false;
    }
    PsiElement scriptsProperty = scriptsObject.getParent();
    return scriptsProperty instanceof JsonProperty &&
           SCRIPTS.equals(((JsonProperty)scriptsProperty).getName()) &&
           PackageJsonUtil.findContainingTopLevelProperty((JsonProperty)scriptsProperty) == scriptsProperty;
  }

  @Nullable
  private static JsonObject findRootObject(@NotNull Project project, @NotNull VirtualFile packageJson) {
    if (project.isDisposed() || !packageJson.isValid()) {
      return null;
    }
    PsiFile psiFile = PsiManager.getInstance(project).findFile(packageJson);
    if (!(psiFile instanceof JsonFile)) {
      return null;
    }
    JsonValue topLevelValue = ((JsonFile)psiFile).getTopLevelValue();
    return topLevelValue instanceof JsonObject ? (JsonObject)topLevelValue : null;
  }

  @Nullable
  private static JsonObject getScriptsObject(@NotNull JsonObject root) {
    JsonProperty scripts = root.findProperty(SCRIPTS);
    JsonValue value = scripts != null ? scripts.getValue() : null;
    return value instanceof JsonObject ? (JsonObject)value : null;
  }
}
