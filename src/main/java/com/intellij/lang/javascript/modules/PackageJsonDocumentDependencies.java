/*
 * getForFile finds the PSI file of a package.json inside a read action and builds
 * PackageJsonDependencies from three sections, each turned by readSection into a map from package
 * name to version text.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.javascript.nodejs.packageJson.PackageJsonDependencies;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.json.psi.JsonValue;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the dependency sections of a package.json from its current document, unsaved edits
 * included.
 */
public class PackageJsonDocumentDependencies {
  @NotNull
  public static PackageJsonDocumentDependencies getInstance() {
    // A single instance, obtained as an application service.
    return ServiceManager.getService(PackageJsonDocumentDependencies.class);
  }

  /**
   * Null when the file is not a JSON file with an object at the top.
   */
  @Nullable
  public PackageJsonDependencies getForFile(@NotNull Project project, @NotNull VirtualFile packageJson) {
    return ReadAction.compute(() -> {
      // Checked inside the read action, as a disposed project or a deleted file has no PSI to
      // read.
      if (project.isDisposed() || !packageJson.isValid()) return null;
      PsiFile psiFile = PsiManager.getInstance(project).findFile(packageJson);
      if (!(psiFile instanceof JsonFile)) return null;
      JsonValue topLevel = ((JsonFile)psiFile).getTopLevelValue();
      if (!(topLevel instanceof JsonObject)) return null;
      JsonObject root = (JsonObject)topLevel;
      // The sections go in as dependencies, devDependencies, optionalDependencies; a missing one
      // gives an empty map rather than null.
      return new PackageJsonDependencies(readSection(root, "dependencies"),
                                         readSection(root, "devDependencies"),
                                         readSection(root, "optionalDependencies"));
    });
  }

  @NotNull
  private static Map<String, String> readSection(@NotNull JsonObject root, @NotNull String name) {
    JsonProperty section = root.findProperty(name);
    JsonValue value = section != null ? section.getValue() : null;
    // A missing section, or one that is not an object such as "dependencies": [], gives an empty
    // map.
    if (!(value instanceof JsonObject)) return Collections.emptyMap();
    Map<String, String> result = new LinkedHashMap<>();
    // The map keeps the order of the file; for a duplicated name the later entry wins.
    for (JsonProperty property : ((JsonObject)value).getPropertyList()) {
      JsonValue version = property.getValue();
      // Non-string values such as {"a": 1} are skipped; getValue gives the version without its
      // quotes.
      if (version instanceof JsonStringLiteral) {
        result.put(property.getName(), ((JsonStringLiteral)version).getValue());
      }
    }
    return result;
  }
}
