// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.application;

import com.intellij.AbstractBundle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public final class ApplicationBundle extends AbstractBundle {
  private static final String BUNDLE = "messages.ApplicationBundle";
  private static final ApplicationBundle INSTANCE = new ApplicationBundle();

  private ApplicationBundle() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
