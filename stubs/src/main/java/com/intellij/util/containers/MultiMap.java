// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import com.intellij.util.SmartList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map from a key to a collection of values.
 */
public class MultiMap<K, V> {
  private final Map<K, Collection<V>> myMap;

  public MultiMap() {
    myMap = createMap();
  }

  @NotNull
  protected Map<K, Collection<V>> createMap() {
    return new HashMap<>();
  }

  @NotNull
  protected Collection<V> createCollection() {
    return new SmartList<>();
  }

  @NotNull
  protected Collection<V> createEmptyCollection() {
    return Collections.emptyList();
  }

  public void putValue(@Nullable K key, V value) {
    getModifiable(key).add(value);
  }

  public void putValues(K key, @NotNull Collection<? extends V> values) {
    getModifiable(key).addAll(values);
  }

  /**
   * Replaces the values of the key.
   */
  public void put(K key, @NotNull Collection<? extends V> values) {
    Collection<V> collection = createCollection();
    collection.addAll(values);
    myMap.put(key, collection);
  }

  public void putAllValues(@NotNull MultiMap<? extends K, ? extends V> from) {
    for (Map.Entry<? extends K, ? extends Collection<? extends V>> entry : from.entrySet()) {
      putValues(entry.getKey(), entry.getValue());
    }
  }

  @NotNull
  private Collection<V> getModifiable(K key) {
    return myMap.computeIfAbsent(key, k -> createCollection());
  }

  @NotNull
  public Collection<V> get(K key) {
    Collection<V> collection = myMap.get(key);
    return collection == null ? createEmptyCollection() : collection;
  }

  public boolean remove(K key, V value) {
    Collection<V> values = myMap.get(key);
    if (values == null || !values.remove(value)) return false;
    if (values.isEmpty()) myMap.remove(key);
    return true;
  }

  @Nullable
  public Collection<V> remove(K key) {
    return myMap.remove(key);
  }

  public boolean containsKey(K key) {
    return myMap.containsKey(key);
  }

  @NotNull
  public Set<K> keySet() {
    return myMap.keySet();
  }

  /**
   * All values of all keys.
   */
  @NotNull
  public Collection<V> values() {
    List<V> result = new ArrayList<>();
    for (Collection<V> values : myMap.values()) {
      result.addAll(values);
    }
    return result;
  }

  @NotNull
  public Set<Map.Entry<K, Collection<V>>> entrySet() {
    return myMap.entrySet();
  }

  public boolean isEmpty() {
    if (myMap.isEmpty()) return true;
    for (Collection<V> values : myMap.values()) {
      if (!values.isEmpty()) return false;
    }
    return true;
  }

  /**
   * The number of keys.
   */
  public int size() {
    return myMap.size();
  }

  public void clear() {
    myMap.clear();
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof MultiMap && myMap.equals(((MultiMap<?, ?>)o).myMap);
  }

  @Override
  public int hashCode() {
    return myMap.hashCode();
  }

  @Override
  public String toString() {
    return myMap.toString();
  }

  @NotNull
  public static <K, V> MultiMap<K, V> create() {
    return new MultiMap<>();
  }

  @NotNull
  public static <K, V> MultiMap<K, V> createLinked() {
    return new LinkedMultiMap<>();
  }

  @NotNull
  public static <K, V> MultiMap<K, V> createSmart() {
    return new MultiMap<>();
  }

  /**
   * A map safe for concurrent use whose values of a key form a set.
   */
  @NotNull
  public static <K, V> MultiMap<K, V> createConcurrentSet() {
    return new ConcurrentMultiMap<K, V>() {
      @NotNull
      @Override
      protected Collection<V> createCollection() {
        return ConcurrentHashMap.newKeySet();
      }

      @NotNull
      @Override
      protected Collection<V> createEmptyCollection() {
        return Collections.emptySet();
      }
    };
  }

  @NotNull
  public static <K, V> MultiMap<K, V> createSet() {
    return new MultiMap<K, V>() {
      @NotNull
      @Override
      protected Collection<V> createCollection() {
        return new HashSet<>();
      }

      @NotNull
      @Override
      protected Collection<V> createEmptyCollection() {
        return Collections.emptySet();
      }
    };
  }

  @NotNull
  public static <K, V> MultiMap<K, V> createLinkedSet() {
    return new LinkedMultiMap<K, V>() {
      @NotNull
      @Override
      protected Collection<V> createCollection() {
        return new LinkedHashSet<>();
      }

      @NotNull
      @Override
      protected Collection<V> createEmptyCollection() {
        return Collections.emptySet();
      }
    };
  }

  /**
   * This stub gives a new, empty MultiMap that can be changed; the IDE gives one shared empty
   * MultiMap that throws on any attempt to add to it.
   */
  @NotNull
  public static <K, V> MultiMap<K, V> empty() {
    return new MultiMap<>();
  }
}
