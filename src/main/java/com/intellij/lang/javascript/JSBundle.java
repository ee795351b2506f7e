/*
 * Looks up localized messages in the messages.JavaScriptBundle resource bundle through a single
 * shared DynamicBundle instance.
 */
package com.intellij.lang.javascript;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the JavaScript, TypeScript and ActionScript support.
 */
public final class JSBundle extends DynamicBundle {
  @NonNls public static final String BUNDLE = "messages.JavaScriptBundle";
  private static final JSBundle INSTANCE = new JSBundle();

  private JSBundle() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
