// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings dialog; it is never open, so no page is found in it.
 */
public class Settings {
  public static final DataKey<Settings> KEY = DataKey.create("settings.editor");

  @Nullable
  public Configurable find(@NotNull String id) {
    return null;
  }

  public void select(@Nullable Configurable configurable) {
  }
}
