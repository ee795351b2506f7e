/*
 * Gives localized texts from the messages.CssBundle resource bundle through one shared private
 * instance, reached only by the static message method.
 */
package com.intellij.psi.css;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the style sheet support.
 */
public final class CssBundle extends DynamicBundle {
  @NonNls public static final String BUNDLE = "messages.CssBundle";
  private static final CssBundle INSTANCE = new CssBundle();

  private CssBundle() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // Looks up the key in the bundle and fills the parameters into the found pattern.
    return INSTANCE.getMessage(key, params);
  }
}
