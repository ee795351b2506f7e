// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.xmlb;

import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class XmlSerializerUtil {
  private XmlSerializerUtil() {
  }

  /**
   * Copies the non-static, non-transient fields of {@code from} into {@code to}, through the class hierarchy of {@code from}.
   */
  public static <T> void copyBean(@NotNull T from, @NotNull T to) {
    for (Class<?> aClass = from.getClass(); aClass != null && aClass != Object.class; aClass = aClass.getSuperclass()) {
      for (Field field : aClass.getDeclaredFields()) {
        int modifiers = field.getModifiers();
        if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || Modifier.isFinal(modifiers)) continue;
        if (!field.getDeclaringClass().isInstance(to)) continue;
        try {
          field.setAccessible(true);
          field.set(to, field.get(from));
        }
        catch (IllegalAccessException | RuntimeException ignored) {
        }
      }
    }
  }
}
