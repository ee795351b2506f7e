// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Values shared between the steps of one processing, by key.
 */
public class ProcessingContext {
  private final Map<Object, Object> myMap = new HashMap<>();

  @Nullable
  @SuppressWarnings("unchecked")
  public <T> T get(@NotNull Key<T> key) {
    return (T)myMap.get(key);
  }

  public <T> void put(@NotNull Key<T> key, @Nullable T value) {
    myMap.put(key, value);
  }

  public Object get(@NotNull Object key) {
    return myMap.get(key);
  }

  public void put(@NotNull Object key, Object value) {
    myMap.put(key, value);
  }
}
