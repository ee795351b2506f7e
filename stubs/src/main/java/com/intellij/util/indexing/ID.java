// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.indexing;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The name of a file-based index; one instance per name.
 */
public class ID<K, V> {
  private static final Map<String, ID<?, ?>> ourIds = new ConcurrentHashMap<>();

  private final String myName;

  protected ID(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public static <K, V> ID<K, V> create(@NonNls @NotNull String name) {
    //noinspection unchecked
    return (ID<K, V>)ourIds.computeIfAbsent(name, ID::new);
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @Override
  public String toString() {
    return myName;
  }
}
