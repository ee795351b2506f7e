// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ide.util;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plain string values by key, kept in memory: one store for the application and one per project.
 */
public class PropertiesComponent {
  private static final PropertiesComponent ourApplicationInstance = new PropertiesComponent();
  /**
   * Per-project stores are held weakly and are lost along with the project; the platform saves
   * per-project values with the project's workspace.
   */
  private static final Map<Project, PropertiesComponent> ourProjectInstances = new WeakHashMap<>();

  private final Map<String, String> myValues = new ConcurrentHashMap<>();

  @NotNull
  public static PropertiesComponent getInstance() {
    return ourApplicationInstance;
  }

  @NotNull
  public static PropertiesComponent getInstance(@NotNull Project project) {
    synchronized (ourProjectInstances) {
      return ourProjectInstances.computeIfAbsent(project, p -> new PropertiesComponent());
    }
  }

  @Nullable
  public String getValue(@NonNls @NotNull String name) {
    return myValues.get(name);
  }

  @NotNull
  public String getValue(@NonNls @NotNull String name, @NotNull String defaultValue) {
    String value = getValue(name);
    return value == null ? defaultValue : value;
  }

  public boolean isTrueValue(@NonNls @NotNull String name) {
    return Boolean.parseBoolean(getValue(name));
  }

  public boolean getBoolean(@NonNls @NotNull String name) {
    return isTrueValue(name);
  }

  public boolean getBoolean(@NonNls @NotNull String name, boolean defaultValue) {
    String value = getValue(name);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public void setValue(@NonNls @NotNull String name, @Nullable String value) {
    if (value == null) {
      myValues.remove(name);
    }
    else {
      myValues.put(name, value);
    }
  }

  public void setValue(@NonNls @NotNull String name, @Nullable String value, @Nullable String defaultValue) {
    setValue(name, value == null || value.equals(defaultValue) ? null : value);
  }

  public void setValue(@NonNls @NotNull String name, boolean value) {
    setValue(name, String.valueOf(value));
  }

  public void setValue(@NonNls @NotNull String name, boolean value, boolean defaultValue) {
    setValue(name, value == defaultValue ? null : String.valueOf(value));
  }

  public void unsetValue(@NonNls @NotNull String name) {
    myValues.remove(name);
  }
}
