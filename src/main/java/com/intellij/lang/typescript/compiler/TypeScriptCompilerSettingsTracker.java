package com.intellij.lang.typescript.compiler;

import com.intellij.lang.typescript.compiler.ui.TypeScriptServerServiceSettings;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the settings of the TypeScript services of a project besides the main one.
 */
public final class TypeScriptCompilerSettingsTracker {
  private TypeScriptCompilerSettingsTracker() {
  }

  /**
   * The switches of the other TypeScript services of the project (those that have their own), in the order of
   * the services.
   */
  @NotNull
  public static List<TypeScriptServerServiceSettings> getAdditionalSettings(@NotNull Project project) {
    List<TypeScriptServerServiceSettings> result = new ArrayList<>();
    // A disposed project yields an empty list rather than an error.
    if (project.isDisposed()) {
      return result;
    }
    for (TypeScriptCompilerService service : TypeScriptCompilerService.getAll(project)) {
      TypeScriptServerServiceSettings settings = service.getServiceSettings();
      // Services without a switch of their own are left out, and a settings object that several
      // services share is listed only once.
      if (settings != null && !result.contains(settings)) {
        result.add(settings);
      }
    }
    return result;
  }
}
