// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.util;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nullable;

import java.util.Comparator;
import java.util.Objects;

public final class Comparing {
  private Comparing() {
  }

  @Contract(value = "null,!null -> false; !null,null -> false; null,null -> true", pure = true)
  public static <T> boolean equal(@Nullable T arg1, @Nullable T arg2) {
    // Object arrays are compared by identity here, since Objects.equals calls equals. The IDE's
    // Comparing.equal compares them element by element.
    return Objects.equals(arg1, arg2);
  }

  public static boolean equal(@Nullable CharSequence s1, @Nullable CharSequence s2, boolean caseSensitive) {
    if (s1 == s2) return true;
    if (s1 == null || s2 == null) return false;
    String a = s1.toString();
    String b = s2.toString();
    return caseSensitive ? a.equals(b) : a.equalsIgnoreCase(b);
  }

  public static boolean strEqual(@Nullable String s1, @Nullable String s2, boolean caseSensitive) {
    return equal(s1 == null ? "" : s1, s2 == null ? "" : s2, caseSensitive);
  }

  public static int compare(int i1, int i2) {
    return Integer.compare(i1, i2);
  }

  public static int compare(long l1, long l2) {
    return Long.compare(l1, l2);
  }

  public static int compare(boolean b1, boolean b2) {
    return Boolean.compare(b1, b2);
  }

  public static <T extends Comparable<? super T>> int compare(@Nullable T o1, @Nullable T o2) {
    if (o1 == o2) return 0;
    if (o1 == null) return -1;
    if (o2 == null) return 1;
    return o1.compareTo(o2);
  }

  public static <T> int compare(@Nullable T o1, @Nullable T o2, Comparator<? super T> comparator) {
    if (o1 == o2) return 0;
    if (o1 == null) return -1;
    if (o2 == null) return 1;
    return comparator.compare(o1, o2);
  }
}
