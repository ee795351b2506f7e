/*
 * Keeps per-project TypeScript options in a persisted state object, reached through the project
 * service and replaced wholesale when the platform loads saved values.
 */
package com.intellij.lang.typescript;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Saved state is written to typescript-settings.xml under the TypeScriptSettings component name.
 */
@State(name = "TypeScriptSettings", storages = @Storage("typescript-settings.xml"))
public class TypeScriptSettings implements PersistentStateComponent<TypeScriptSettings.TypeScriptSettingsState> {

  @Nullable
  public static TypeScriptSettings getSettings(Project project) {
    // May return null when no service of this class is registered for the project, so callers must
    // check the result.
    return ServiceManager.getService(project, TypeScriptSettings.class);
  }

  static class TypeScriptSettingsState {
    /**
     * Both options default to true until a saved state replaces them.
     */
    public boolean isCheckReferencePath = true;
    public boolean isAutoIncludeConfigPaths = true;
  }

  private TypeScriptSettingsState myState = new TypeScriptSettingsState();

  @Nullable
  @Override
  public TypeScriptSettingsState getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull TypeScriptSettingsState state) {
    // The loaded object replaces the default one, so from then on the accessors read, and
    // setAutoIncludeConfigPaths writes, the loaded instance.
    myState = state;
  }

  public boolean isCheckReferencePaths() {
    return myState.isCheckReferencePath;
  }

  public void setAutoIncludeConfigPaths(boolean autoInclude) {
    myState.isAutoIncludeConfigPaths = autoInclude;
  }

  public boolean isAutoIncludeConfigPaths() {
    return myState.isAutoIncludeConfigPaths;
  }
}
