// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import com.intellij.openapi.util.NotNullFactory;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Function;

/**
 * Static helpers for null handling and casting: defaults for null values, the first non-null of
 * several values, and casts or conversions that give null when the type does not match.
 */
public final class ObjectUtils {
  /**
   * A sentinel value that stands for null where null cannot be stored.
   */
  public static final Object NULL = new Object() {
    @Override
    public String toString() {
      return "ObjectUtils.NULL";
    }
  };

  private ObjectUtils() {
  }

  @NotNull
  public static <T> T assertNotNull(@Nullable T t) {
    if (t == null) throw new NullPointerException();
    return t;
  }

  @NotNull
  @Contract(pure = true)
  public static <T> T notNull(@Nullable T value) {
    return assertNotNull(value);
  }

  @NotNull
  @Contract(pure = true)
  public static <T> T notNull(@Nullable T value, @NotNull T defaultValue) {
    return value == null ? defaultValue : value;
  }

  @NotNull
  public static <T> T notNull(@Nullable T value, @NotNull NotNullFactory<? extends T> defaultValue) {
    return value == null ? defaultValue.create() : value;
  }

  @Contract(pure = true)
  public static <T> T chooseNotNull(@Nullable T t1, @Nullable T t2) {
    return t1 == null ? t2 : t1;
  }

  @Nullable
  @Contract(pure = true)
  public static <T> T coalesce(@Nullable T t1, @Nullable T t2) {
    return t1 != null ? t1 : t2;
  }

  @Nullable
  @Contract(pure = true)
  public static <T> T coalesce(@Nullable T t1, @Nullable T t2, @Nullable T t3) {
    return t1 != null ? t1 : t2 != null ? t2 : t3;
  }

  @Nullable
  @Contract(pure = true)
  public static <T> T coalesce(@Nullable Iterable<? extends T> iterable) {
    if (iterable == null) return null;
    for (T t : iterable) {
      if (t != null) return t;
    }
    return null;
  }

  @Nullable
  @Contract(value = "null, _ -> null", pure = true)
  public static <T> T tryCast(@Nullable Object obj, @NotNull Class<T> clazz) {
    return clazz.isInstance(obj) ? clazz.cast(obj) : null;
  }

  @Nullable
  public static <T, S> S doIfCast(@Nullable Object obj, @NotNull Class<T> clazz, @NotNull Function<? super T, ? extends S> convertor) {
    return clazz.isInstance(obj) ? convertor.apply(clazz.cast(obj)) : null;
  }

  @Nullable
  public static <T, S> S doIfNotNull(@Nullable T obj, @NotNull Function<? super T, ? extends S> function) {
    return obj == null ? null : function.apply(obj);
  }
}
