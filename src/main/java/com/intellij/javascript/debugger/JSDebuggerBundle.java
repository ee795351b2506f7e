/*
 * Looks up the debugger's localized messages by key through one shared bundle over the
 * "messages.JSDebuggerBundle" resources.
 */
package com.intellij.javascript.debugger;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

/**
 * Messages of the JavaScript debugger.
 */
public final class JSDebuggerBundle extends DynamicBundle {
  @NonNls public static final String BUNDLE = "messages.JSDebuggerBundle";
  /**
   * Built when the class loads; the private constructor keeps it the only instance message() reads
   * from.
   */
  private static final JSDebuggerBundle INSTANCE = new JSDebuggerBundle();

  private JSDebuggerBundle() {
    super(BUNDLE);
  }

  @NotNull
  public static String message(@NotNull @PropertyKey(resourceBundle = BUNDLE) String key, Object @NotNull ... params) {
    // The params fill the placeholders of the keyed message.
    return INSTANCE.getMessage(key, params);
  }
}
