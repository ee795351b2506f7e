/*
 * Abstract per-project service for the JavaScript language level, looked up through
 * ServiceManager. The stored level may be null, while getLanguageLevel is declared never to return
 * null.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSRootConfiguration {

  public static JSRootConfiguration getInstance(final Project project) {
    return ServiceManager.getService(project, JSRootConfiguration.class);
  }

  public abstract void storeLanguageLevelAndUpdateCaches(@Nullable final JSLanguageLevel languageLevel);

  @Nullable
  public abstract JSLanguageLevel getStoredLanguageLevel();

  @NotNull
  public abstract JSLanguageLevel getLanguageLevel();
  
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "2020.1")
  public boolean isOnlyTypeBasedCompletion() {
    return JSApplicationSettings.getInstance().isOnlyTypeBasedCompletion();
  }
}
