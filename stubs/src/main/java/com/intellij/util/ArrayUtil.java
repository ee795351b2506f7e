// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

public class ArrayUtil extends ArrayUtilRt {
  public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];

  @Contract(pure = true)
  public static <T> T getFirstElement(T @Nullable [] array) {
    return array == null || array.length == 0 ? null : array[0];
  }

  @Contract(pure = true)
  public static <T> T getLastElement(T @Nullable [] array) {
    return array == null || array.length == 0 ? null : array[array.length - 1];
  }

  @Contract(pure = true)
  public static boolean isEmpty(Object @Nullable [] array) {
    return array == null || array.length == 0;
  }

  @Contract(pure = true)
  public static <T> boolean contains(@Nullable T o, T @NotNull ... objects) {
    return indexOf(objects, o) >= 0;
  }

  @Contract(pure = true)
  public static <T> int indexOf(T @NotNull [] objects, @Nullable T object) {
    for (int i = 0; i < objects.length; i++) {
      if (Objects.equals(objects[i], object)) return i;
    }
    return -1;
  }

  @Contract(pure = true)
  public static int find(Object @NotNull [] src, @Nullable Object obj) {
    return indexOf(src, obj);
  }

  @Contract(pure = true)
  public static <T> T @NotNull [] copyOf(T @NotNull [] original) {
    return original.clone();
  }

  @Contract(pure = true)
  public static <T> T @NotNull [] append(T @NotNull [] src, @Nullable T element) {
    T[] result = Arrays.copyOf(src, src.length + 1);
    result[src.length] = element;
    return result;
  }

  @SuppressWarnings("unchecked")
  @Contract(pure = true)
  public static <T> T @NotNull [] append(T @NotNull [] src, @Nullable T element, @NotNull Class<T> componentType) {
    T[] result = (T[])Array.newInstance(componentType, src.length + 1);
    System.arraycopy(src, 0, result, 0, src.length);
    result[src.length] = element;
    return result;
  }

  @SuppressWarnings("unchecked")
  @Contract(pure = true)
  public static <T> T @NotNull [] prepend(T element, T @NotNull [] array) {
    T[] result = (T[])Array.newInstance(array.getClass().getComponentType(), array.length + 1);
    result[0] = element;
    System.arraycopy(array, 0, result, 1, array.length);
    return result;
  }

  @SuppressWarnings("unchecked")
  @Contract(pure = true)
  public static <T> T @NotNull [] remove(T @NotNull [] src, int idx) {
    T[] result = (T[])Array.newInstance(src.getClass().getComponentType(), src.length - 1);
    System.arraycopy(src, 0, result, 0, idx);
    System.arraycopy(src, idx + 1, result, idx, src.length - idx - 1);
    return result;
  }

  @Contract(pure = true)
  public static <T> T @NotNull [] mergeArrays(T @NotNull [] a1, T @NotNull [] a2) {
    if (a1.length == 0) return a2;
    if (a2.length == 0) return a1;
    // the result's element type holds the elements of both (a FileReference[] with a PsiReference[] gives a PsiReference[])
    Class<?> type1 = a1.getClass().getComponentType();
    Class<?> type2 = a2.getClass().getComponentType();
    @SuppressWarnings("unchecked")
    T[] result = (T[])Array.newInstance(type1.isAssignableFrom(type2) ? type1 : type2, a1.length + a2.length);
    System.arraycopy(a1, 0, result, 0, a1.length);
    System.arraycopy(a2, 0, result, a1.length, a2.length);
    return result;
  }

  @Contract(pure = true)
  public static Object @NotNull [] toObjectArray(@NotNull Collection<?> collection) {
    return collection.isEmpty() ? EMPTY_OBJECT_ARRAY : collection.toArray();
  }
}
