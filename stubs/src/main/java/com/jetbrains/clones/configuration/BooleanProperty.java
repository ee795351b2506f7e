// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.jetbrains.clones.configuration;

import kotlin.reflect.KProperty;
import org.jetbrains.annotations.NotNull;

/**
 * A delegated boolean setting with a default value.
 */
public class BooleanProperty {
  private boolean myValue;

  public BooleanProperty(boolean defaultValue) {
    myValue = defaultValue;
  }

  public boolean getValue(@NotNull Object thisRef, @NotNull KProperty<?> property) {
    return myValue;
  }

  public void setValue(@NotNull Object thisRef, @NotNull KProperty<?> property, boolean value) {
    myValue = value;
  }
}
