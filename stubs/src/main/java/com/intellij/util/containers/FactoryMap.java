// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A map whose {@code get} creates, stores and gives the value of a missing key.
 */
public final class FactoryMap<K, V> extends HashMap<K, V> {
  private final Function<? super K, ? extends V> myComputeValue;

  private FactoryMap(@NotNull Function<? super K, ? extends V> computeValue) {
    myComputeValue = computeValue;
  }

  @NotNull
  public static <K, V> Map<K, V> create(@NotNull Function<? super K, ? extends V> computeValue) {
    return new FactoryMap<>(computeValue);
  }

  @Override
  @SuppressWarnings("unchecked")
  public V get(Object key) {
    V value = super.get(key);
    if (value == null && !containsKey(key)) {
      value = myComputeValue.apply((K)key);
      put((K)key, value);
    }
    return value;
  }
}
