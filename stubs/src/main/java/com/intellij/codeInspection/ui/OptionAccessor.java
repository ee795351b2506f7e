// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInspection.ui;

import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Field;

/**
 * Reads and writes a boolean option field (by name) of an inspection.
 */
final class OptionAccessor {
  private final Object myOwner;

  OptionAccessor(@NotNull Object owner) {
    myOwner = owner;
  }

  boolean getOption(@NotNull String property) {
    try {
      return findField(property).getBoolean(myOwner);
    }
    catch (IllegalAccessException | NoSuchFieldException e) {
      throw new IllegalArgumentException("No boolean option '" + property + "' in " + myOwner.getClass().getName(), e);
    }
  }

  void setOption(@NotNull String property, boolean value) {
    try {
      findField(property).setBoolean(myOwner, value);
    }
    catch (IllegalAccessException | NoSuchFieldException e) {
      throw new IllegalArgumentException("No boolean option '" + property + "' in " + myOwner.getClass().getName(), e);
    }
  }

  @NotNull
  private Field findField(@NotNull String property) throws NoSuchFieldException {
    for (Class<?> c = myOwner.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(property);
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException ignored) {
      }
    }
    throw new NoSuchFieldException(property);
  }
}
