/*
 * Looks up inspection messages by key in one resource bundle, through a single shared instance,
 * and formats them with the given parameters.
 */
package com.ixretro.inspectjs;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the JavaScript code inspections.
 */
public final class InspectionJSBundle extends DynamicBundle {
  /**
   * The bundle's base name; the PropertyKey annotation checks message keys against it.
   */
  @NonNls public static final String BUNDLE = "messages.InspectionJSBundle";
  private static final InspectionJSBundle INSTANCE = new InspectionJSBundle();

  private InspectionJSBundle() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
