// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.ui;

import java.lang.reflect.Field;

import javax.swing.JCheckBox;

import org.jetbrains.annotations.NotNull;

/**
 * A check box bound to a boolean field of an object: it shows the field's value and writes it back when clicked.
 */
public class CheckBox extends JCheckBox {
  public CheckBox(@NotNull String label, @NotNull Object owner, @NotNull String property) {
    super(label, getValue(owner, property));
    addItemListener(e -> setValue(owner, property, isSelected()));
  }

  private static boolean getValue(@NotNull Object owner, @NotNull String property) {
    try {
      Field field = findField(owner.getClass(), property);
      return field.getBoolean(owner);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot read " + property + " of " + owner.getClass(), e);
    }
  }

  private static void setValue(@NotNull Object owner, @NotNull String property, boolean value) {
    try {
      Field field = findField(owner.getClass(), property);
      field.setBoolean(owner, value);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot write " + property + " of " + owner.getClass(), e);
    }
  }

  @NotNull
  private static Field findField(@NotNull Class<?> aClass, @NotNull String name) throws NoSuchFieldException {
    for (Class<?> c = aClass; c != null; c = c.getSuperclass()) {
      try {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException ignored) {
      }
    }
    throw new NoSuchFieldException(name);
  }
}
