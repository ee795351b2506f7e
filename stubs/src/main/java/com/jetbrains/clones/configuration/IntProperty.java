// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.clones.configuration;

import kotlin.reflect.KProperty;
import org.jetbrains.annotations.NotNull;

/**
 * A delegated int setting with a default value.
 */
public class IntProperty {
  private int myValue;

  public IntProperty(int defaultValue) {
    myValue = defaultValue;
  }

  public int getValue(@NotNull Object thisRef, @NotNull KProperty<?> property) {
    return myValue;
  }

  public void setValue(@NotNull Object thisRef, @NotNull KProperty<?> property, int value) {
    myValue = value;
  }
}
