/*
 * Looks up the settings synchronization's messages by key in one resource bundle through a single
 * shared instance.
 */
package com.intellij.cloudConfig;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the settings synchronization.
 */
public final class CloudConfigBundle extends DynamicBundle {
  @NonNls public static final String BUNDLE = "messages.CloudConfigBundle";
  private static final CloudConfigBundle INSTANCE = new CloudConfigBundle();

  private CloudConfigBundle() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    return INSTANCE.getMessage(key, params);
  }
}
