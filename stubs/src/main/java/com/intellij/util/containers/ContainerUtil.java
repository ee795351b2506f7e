// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Factory;
import com.intellij.openapi.util.Pair;
import com.intellij.util.ArrayFactory;
import com.intellij.util.Function;
import com.intellij.util.Processor;
import com.intellij.util.SmartList;
import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TObjectHashingStrategy;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Array;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collection helpers. Lists and sets given back are fresh unless the name says immutable.
 */
public class ContainerUtil {
  // ---------- creating

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> emptyList() {
    return Collections.emptyList();
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> newSmartList() {
    return new SmartList<>();
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> newSmartList(T element) {
    return new SmartList<>(element);
  }

  @SafeVarargs
  @NotNull
  @Contract(pure = true)
  public static <T> List<T> newSmartList(T @NotNull ... elements) {
    return new SmartList<>(elements);
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> createMaybeSingletonList(@Nullable T element) {
    return element == null ? Collections.emptyList() : Collections.singletonList(element);
  }

  @SafeVarargs
  @NotNull
  @Contract(pure = true)
  public static <T> ArrayList<T> newArrayList(T @NotNull ... elements) {
    return new ArrayList<>(Arrays.asList(elements));
  }

  @NotNull
  @Contract(pure = true)
  public static <T> ArrayList<T> newArrayList(@NotNull Iterable<? extends T> iterable) {
    ArrayList<T> result = new ArrayList<>();
    for (T t : iterable) {
      result.add(t);
    }
    return result;
  }

  @SafeVarargs
  @NotNull
  @Contract(pure = true)
  public static <T> HashSet<T> newHashSet(T @NotNull ... elements) {
    return new HashSet<>(Arrays.asList(elements));
  }

  @NotNull
  @Contract(pure = true)
  public static <T> HashSet<T> newHashSet(@NotNull Iterable<? extends T> iterable) {
    HashSet<T> result = new HashSet<>();
    for (T t : iterable) {
      result.add(t);
    }
    return result;
  }

  @SafeVarargs
  @NotNull
  @Contract(pure = true)
  public static <T> LinkedHashSet<T> newLinkedHashSet(T @NotNull ... elements) {
    return new LinkedHashSet<>(Arrays.asList(elements));
  }

  @NotNull
  @Contract(pure = true)
  public static <T> LinkedHashSet<T> newLinkedHashSet(@NotNull Iterable<? extends T> elements) {
    LinkedHashSet<T> result = new LinkedHashSet<>();
    for (T t : elements) {
      result.add(t);
    }
    return result;
  }

  @SafeVarargs
  @NotNull
  @Contract(pure = true)
  public static <T> Set<T> set(T @NotNull ... items) {
    return newHashSet(items);
  }

  @SafeVarargs
  @NotNull
  @Contract(pure = true)
  public static <T> Set<T> newTroveSet(T @NotNull ... elements) {
    return new THashSet<>(Arrays.asList(elements));
  }

  @NotNull
  @Contract(pure = true)
  public static <K, V> Map<K, V> newTroveMap(@NotNull TObjectHashingStrategy<K> strategy) {
    return new THashMap<>(strategy);
  }

  /**
   * Hashing by {@code hashCode()} and {@code equals()}.
   */
  @NotNull
  @Contract(pure = true)
  public static <T> TObjectHashingStrategy<T> canonicalStrategy() {
    return new TObjectHashingStrategy<T>() {
      @Override
      public int computeHashCode(T object) {
        return Objects.hashCode(object);
      }

      @Override
      public boolean equals(T o1, T o2) {
        return Objects.equals(o1, o2);
      }
    };
  }

  @SafeVarargs
  @NotNull
  @Contract(pure = true)
  public static <T> ImmutableList<T> immutableList(T @NotNull ... elements) {
    return new ImmutableList<>(elements.clone());
  }

  @SuppressWarnings("unchecked")
  @NotNull
  @Contract(pure = true)
  public static <T> ImmutableList<T> immutableList(@NotNull List<? extends T> list) {
    return list instanceof ImmutableList ? (ImmutableList<T>)list : new ImmutableList<>(list.toArray());
  }

  @SafeVarargs
  @NotNull
  @Contract(pure = true)
  public static <T> Set<T> immutableSet(T @NotNull ... elements) {
    return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(elements)));
  }

  @SafeVarargs
  @NotNull
  @Contract(pure = true)
  public static <K, V> Map<K, V> newHashMap(@NotNull Pair<? extends K, ? extends V> @NotNull ... entries) {
    Map<K, V> map = new HashMap<>();
    for (Pair<? extends K, ? extends V> entry : entries) {
      map.put(entry.first, entry.second);
    }
    return map;
  }

  @NotNull
  @Contract(pure = true)
  public static <K, V> Map<K, V> newHashMap(@NotNull List<? extends K> keys, @NotNull List<? extends V> values) {
    if (keys.size() != values.size()) {
      throw new IllegalArgumentException(keys + " should have same length as " + values);
    }
    Map<K, V> map = new HashMap<>(keys.size());
    for (int i = 0; i < keys.size(); i++) {
      map.put(keys.get(i), values.get(i));
    }
    return map;
  }

  @SafeVarargs
  @NotNull
  @Contract(pure = true)
  public static <K, V> LinkedHashMap<K, V> newLinkedHashMap(@NotNull Pair<? extends K, ? extends V> @NotNull ... entries) {
    LinkedHashMap<K, V> map = new LinkedHashMap<>();
    for (Pair<? extends K, ? extends V> entry : entries) {
      map.put(entry.first, entry.second);
    }
    return map;
  }

  /**
   * A map from the key each value gives to the value; later values win on equal keys.
   */
  @NotNull
  @Contract(pure = true)
  public static <K, V> Map<K, V> newMapFromValues(@NotNull Iterator<? extends V> values, @NotNull Convertor<? super V, ? extends K> keyConvertor) {
    Map<K, V> map = new HashMap<>();
    while (values.hasNext()) {
      V value = values.next();
      map.put(keyConvertor.convert(value), value);
    }
    return map;
  }

  @NotNull
  @Contract(pure = true)
  public static <K, V> ImmutableMapBuilder<K, V> immutableMapBuilder() {
    return new ImmutableMapBuilder<>();
  }

  public static final class ImmutableMapBuilder<K, V> {
    private final Map<K, V> myMap = new HashMap<>();

    @NotNull
    public ImmutableMapBuilder<K, V> put(K key, V value) {
      myMap.put(key, value);
      return this;
    }

    @NotNull
    @Contract(pure = true)
    public Map<K, V> build() {
      return Collections.unmodifiableMap(myMap);
    }
  }

  @NotNull
  @Contract(pure = true)
  public static <K, V> ConcurrentMap<K, V> newConcurrentMap() {
    return new ConcurrentHashMap<>();
  }

  @NotNull
  @Contract(pure = true)
  public static <T> Set<T> newConcurrentSet() {
    return ConcurrentHashMap.newKeySet();
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> createLockFreeCopyOnWriteList() {
    return new CopyOnWriteArrayList<>();
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> createConcurrentList() {
    return new CopyOnWriteArrayList<>();
  }

  // The stand-in keeps strong references in the soft and weak maps: they only cache.

  @NotNull
  @Contract(pure = true)
  public static <K, V> ConcurrentMap<K, V> createConcurrentSoftMap() {
    return new ConcurrentHashMap<>();
  }

  @NotNull
  @Contract(pure = true)
  public static <K, V> ConcurrentMap<K, V> createConcurrentSoftValueMap() {
    return new ConcurrentHashMap<>();
  }

  @NotNull
  @Contract(pure = true)
  public static <K, V> ConcurrentMap<K, V> createConcurrentWeakValueMap() {
    return new ConcurrentHashMap<>();
  }

  @NotNull
  @Contract(pure = true)
  public static <K, V> ConcurrentMap<K, V> createConcurrentWeakMap() {
    return new ConcurrentHashMap<>();
  }

  @NotNull
  @Contract(pure = true)
  public static <K, V> ConcurrentMap<K, V> createConcurrentWeakKeySoftValueMap() {
    return new ConcurrentHashMap<>();
  }

  @NotNull
  @Contract(pure = true)
  public static <K, V> Map<K, V> createWeakKeySoftValueMap() {
    // Unlike the other cache maps here, this one drops an entry once its key is only weakly
    // reachable, because WeakHashMap holds keys weakly. It still holds values strongly, unlike the
    // host IDE's map, which holds them softly.
    return new WeakHashMap<>();
  }

  @NotNull
  @Contract(pure = true)
  public static <K, V> Map<K, V> createWeakValueMap() {
    return new HashMap<>();
  }

  @NotNull
  @Contract(pure = true)
  public static <V> ConcurrentIntObjectMap<V> createConcurrentIntObjectMap() {
    return new ConcurrentIntObjectMap<>();
  }

  @NotNull
  @Contract(pure = true)
  public static <V> ConcurrentIntObjectMap<V> createConcurrentIntObjectSoftValueMap() {
    return new ConcurrentIntObjectMap<>();
  }

  // ---------- adding

  public static <T> void addIfNotNull(@NotNull Collection<? super T> result, @Nullable T element) {
    if (element != null) {
      result.add(element);
    }
  }

  @SafeVarargs
  public static <T, A extends T, C extends Collection<T>> C addAll(@NotNull C collection, A @NotNull ... elements) {
    Collections.addAll(collection, elements);
    return collection;
  }

  @NotNull
  public static <T, C extends Collection<? super T>> C addAll(@NotNull C collection, @NotNull Iterable<? extends T> appendix) {
    for (T t : appendix) {
      collection.add(t);
    }
    return collection;
  }

  @NotNull
  public static <T, C extends Collection<? super T>> C addAll(@NotNull C collection, @NotNull Enumeration<? extends T> enumeration) {
    while (enumeration.hasMoreElements()) {
      collection.add(enumeration.nextElement());
    }
    return collection;
  }

  public static <T> void addAllNotNull(@NotNull Collection<? super T> collection, @Nullable Iterable<? extends T> elements) {
    if (elements == null) return;
    for (T element : elements) {
      addIfNotNull(collection, element);
    }
  }

  @SafeVarargs
  public static <T> void addAllNotNull(@NotNull Collection<? super T> collection, T @NotNull ... elements) {
    for (T element : elements) {
      addIfNotNull(collection, element);
    }
  }

  public static <K, V> void putIfNotNull(K key, @Nullable V value, @NotNull Map<? super K, ? super V> result) {
    if (value != null) {
      result.put(key, value);
    }
  }

  /**
   * The value of the key; when there is none, the default value is stored and given. The default is typed Object so
   * that a lambda argument always picks the factory overload.
   */
  @NotNull
  @SuppressWarnings("unchecked")
  public static <K, V> V getOrCreate(@NotNull Map<K, V> result, K key, @NotNull Object defaultValue) {
    V value = result.get(key);
    if (value == null) {
      value = (V)defaultValue;
      result.put(key, value);
    }
    return value;
  }

  public static <K, V> V getOrCreate(@NotNull Map<K, V> result, K key, @NotNull Factory<? extends V> factory) {
    V value = result.get(key);
    if (value == null) {
      result.put(key, value = factory.create());
    }
    return value;
  }

  // ---------- getting

  @Contract(pure = true)
  public static <T> T getFirstItem(@Nullable Collection<? extends T> items) {
    return getFirstItem(items, null);
  }

  @Contract(pure = true)
  public static <T> T getFirstItem(@Nullable Collection<? extends T> items, @Nullable T defaultResult) {
    return items == null || items.isEmpty() ? defaultResult : items.iterator().next();
  }

  @Contract(pure = true)
  public static <T> T getFirstItem(@Nullable List<? extends T> items) {
    return items == null || items.isEmpty() ? null : items.get(0);
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> getFirstItems(@NotNull List<T> items, int maxItems) {
    return items.subList(0, Math.min(maxItems, items.size()));
  }

  @Contract(pure = true)
  public static <T, L extends List<? extends T>> T getLastItem(@Nullable L list) {
    return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
  }

  @Contract(pure = true)
  public static <T> T find(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    for (T t : iterable) {
      if (condition.value(t)) return t;
    }
    return null;
  }

  @Contract(pure = true)
  public static <T> T find(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    for (T t : array) {
      if (condition.value(t)) return t;
    }
    return null;
  }

  @Contract(pure = true)
  public static <T, U extends T> U findInstance(@NotNull Iterable<? extends T> iterable, @NotNull Class<? extends U> aClass) {
    for (T t : iterable) {
      if (aClass.isInstance(t)) return aClass.cast(t);
    }
    return null;
  }

  @Contract(pure = true)
  public static <T, U extends T> U findInstance(T @NotNull [] array, @NotNull Class<? extends U> aClass) {
    return findInstance(Arrays.asList(array), aClass);
  }

  @Contract(pure = true)
  public static <T> int indexOf(@NotNull List<? extends T> list, @NotNull Condition<? super T> condition) {
    for (int i = 0; i < list.size(); i++) {
      if (condition.value(list.get(i))) return i;
    }
    return -1;
  }

  // ---------- testing

  @Contract(pure = true)
  public static boolean isEmpty(@Nullable Collection<?> collection) {
    return collection == null || collection.isEmpty();
  }

  @Contract(pure = true)
  public static <T> boolean exists(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    return find(iterable, condition) != null;
  }

  @Contract(pure = true)
  public static <T> boolean exists(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    return find(array, condition) != null;
  }

  @Contract(pure = true)
  public static <T> boolean or(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    for (T t : iterable) {
      if (condition.value(t)) return true;
    }
    return false;
  }

  @Contract(pure = true)
  public static <T> boolean or(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    return or(Arrays.asList(array), condition);
  }

  @Contract(pure = true)
  public static <T> boolean and(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    for (T t : iterable) {
      if (!condition.value(t)) return false;
    }
    return true;
  }

  @Contract(pure = true)
  public static <T> boolean and(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    return and(Arrays.asList(array), condition);
  }

  @Contract(pure = true)
  public static <T> boolean all(@NotNull Collection<? extends T> collection, @NotNull Condition<? super T> condition) {
    return and(collection, condition);
  }

  @Contract(pure = true)
  public static <T> int count(@NotNull Iterable<? extends T> iterable, @NotNull Condition<? super T> condition) {
    int count = 0;
    for (T t : iterable) {
      if (condition.value(t)) count++;
    }
    return count;
  }

  @Contract(pure = true)
  public static boolean containsIdentity(@NotNull Iterable<?> list, Object element) {
    for (Object o : list) {
      if (o == element) return true;
    }
    return false;
  }

  @Contract(pure = true)
  public static <T> boolean equalsIdentity(@NotNull List<? extends T> list1, @NotNull List<? extends T> list2) {
    if (list1.size() != list2.size()) return false;
    for (int i = 0; i < list1.size(); i++) {
      if (list1.get(i) != list2.get(i)) return false;
    }
    return true;
  }

  @Contract(pure = true)
  public static <T> boolean startsWith(@NotNull List<? extends T> list, @NotNull List<? extends T> prefix) {
    return list.size() >= prefix.size() && list.subList(0, prefix.size()).equals(prefix);
  }

  @Contract(pure = true)
  public static <T> int compareLexicographically(@NotNull List<? extends T> o1, @NotNull List<? extends T> o2,
                                                 @NotNull Comparator<? super T> comparator) {
    for (int i = 0; i < Math.min(o1.size(), o2.size()); i++) {
      int result = comparator.compare(o1.get(i), o2.get(i));
      if (result != 0) return result;
    }
    return Integer.compare(o1.size(), o2.size());
  }

  public static <T> boolean process(@NotNull Iterable<? extends T> iterable, @NotNull Processor<? super T> processor) {
    for (T t : iterable) {
      if (!processor.process(t)) return false;
    }
    return true;
  }

  // ---------- filtering

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> filter(@NotNull Collection<? extends T> collection, @NotNull Condition<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T t : collection) {
      if (condition.value(t)) result.add(t);
    }
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> filter(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    return filter(Arrays.asList(array), condition);
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> findAll(@NotNull Collection<? extends T> collection, @NotNull Condition<? super T> condition) {
    return filter(collection, condition);
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> findAll(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    return filter(array, condition);
  }

  @SuppressWarnings("unchecked")
  @Contract(pure = true)
  public static <T> T @NotNull [] findAllAsArray(T @NotNull [] array, @NotNull Condition<? super T> condition) {
    List<T> result = filter(array, condition);
    return result.toArray((T[])Array.newInstance(array.getClass().getComponentType(), result.size()));
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> filterIsInstance(@NotNull Collection<?> collection, @NotNull Class<? extends T> aClass) {
    List<T> result = new ArrayList<>();
    for (Object o : collection) {
      if (aClass.isInstance(o)) result.add(aClass.cast(o));
    }
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> skipNulls(@NotNull Collection<? extends T> collection) {
    return filter(collection, Objects::nonNull);
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> notNullize(@Nullable List<T> list) {
    return list == null ? Collections.emptyList() : list;
  }

  @NotNull
  @Contract(pure = true)
  public static <T> Set<T> notNullize(@Nullable Set<T> set) {
    return set == null ? Collections.emptySet() : set;
  }

  // ---------- mapping

  @NotNull
  @Contract(pure = true)
  public static <T, V> List<V> map(@NotNull Iterable<? extends T> iterable, @NotNull Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) {
      result.add(mapping.fun(t));
    }
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <T, V> List<V> map(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping) {
    return map(Arrays.asList(array), mapping);
  }

  @Contract(pure = true)
  public static <T, V> V @NotNull [] map(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping, V @NotNull [] emptyArray) {
    return map(Arrays.asList(array), mapping, emptyArray);
  }

  @Contract(pure = true)
  public static <T, V> V @NotNull [] map(@NotNull Collection<? extends T> collection, @NotNull Function<? super T, ? extends V> mapping,
                                         V @NotNull [] emptyArray) {
    return map(collection, mapping).toArray(emptyArray);
  }

  @NotNull
  @Contract(pure = true)
  public static <T, V> List<V> map2List(@NotNull Collection<? extends T> collection, @NotNull Function<? super T, ? extends V> mapping) {
    return map(collection, mapping);
  }

  @NotNull
  @Contract(pure = true)
  public static <T, V> List<V> map2List(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping) {
    return map(array, mapping);
  }

  @NotNull
  @Contract(pure = true)
  public static <T, V> List<V> mapNotNull(@NotNull Iterable<? extends T> iterable, @NotNull Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>();
    for (T t : iterable) {
      V v = mapping.fun(t);
      if (v != null) result.add(v);
    }
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <T, V> List<V> mapNotNull(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping) {
    return mapNotNull(Arrays.asList(array), mapping);
  }

  @NotNull
  @Contract(pure = true)
  public static <T, V> Set<V> map2Set(@NotNull Collection<? extends T> collection, @NotNull Function<? super T, ? extends V> mapping) {
    Set<V> result = new HashSet<>();
    for (T t : collection) {
      result.add(mapping.fun(t));
    }
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <T, V> Set<V> map2Set(T @NotNull [] array, @NotNull Function<? super T, ? extends V> mapping) {
    return map2Set(Arrays.asList(array), mapping);
  }

  @NotNull
  @Contract(pure = true)
  public static <T, V> Set<V> map2SetNotNull(@NotNull Collection<? extends T> collection, @NotNull Function<? super T, ? extends V> mapping) {
    Set<V> result = new HashSet<>();
    for (T t : collection) {
      addIfNotNull(result, mapping.fun(t));
    }
    return result;
  }

  @Contract(pure = true)
  public static <T, V> V @NotNull [] map2Array(@NotNull Collection<? extends T> collection, V @NotNull [] to,
                                               @NotNull Function<? super T, ? extends V> mapper) {
    return map(collection, mapper).toArray(to);
  }

  @SuppressWarnings("unchecked")
  @Contract(pure = true)
  public static <T, V> V @NotNull [] map2Array(@NotNull Collection<? extends T> collection, @NotNull Class<? super V> aClass,
                                               @NotNull Function<? super T, ? extends V> mapper) {
    return map(collection, mapper).toArray((V[])Array.newInstance(aClass, collection.size()));
  }

  @Contract(pure = true)
  public static <T, V> V @NotNull [] map2Array(T @NotNull [] array, V @NotNull [] to, @NotNull Function<? super T, ? extends V> mapper) {
    return map2Array(Arrays.asList(array), to, mapper);
  }

  @Contract(pure = true)
  public static <T, V> V @NotNull [] map2Array(T @NotNull [] array, @NotNull Class<? super V> aClass,
                                               @NotNull Function<? super T, ? extends V> mapper) {
    return map2Array(Arrays.asList(array), aClass, mapper);
  }

  @NotNull
  @Contract(pure = true)
  public static <T, K, V> Map<K, V> map2Map(@NotNull Collection<? extends T> collection,
                                            @NotNull Function<? super T, ? extends Pair<? extends K, ? extends V>> mapper) {
    Map<K, V> result = new HashMap<>();
    for (T t : collection) {
      Pair<? extends K, ? extends V> pair = mapper.fun(t);
      result.put(pair.first, pair.second);
    }
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <T, K, V> Map<K, V> map2Map(T @NotNull [] array,
                                            @NotNull Function<? super T, ? extends Pair<? extends K, ? extends V>> mapper) {
    return map2Map(Arrays.asList(array), mapper);
  }

  @NotNull
  @Contract(pure = true)
  public static <T, K, V> Map<K, V> map2MapNotNull(@NotNull Collection<? extends T> collection,
                                                   @NotNull Function<? super T, ? extends Pair<? extends K, ? extends V>> mapper) {
    Map<K, V> result = new HashMap<>();
    for (T t : collection) {
      Pair<? extends K, ? extends V> pair = mapper.fun(t);
      if (pair != null) result.put(pair.first, pair.second);
    }
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <T, K, V> Map<K, V> map2MapNotNull(T @NotNull [] array,
                                                   @NotNull Function<? super T, ? extends Pair<? extends K, ? extends V>> mapper) {
    return map2MapNotNull(Arrays.asList(array), mapper);
  }

  @Contract(pure = true)
  public static <T> T @NotNull [] toArray(@NotNull Collection<? extends T> collection, @NotNull ArrayFactory<? extends T> factory) {
    @SuppressWarnings("unchecked")
    T[] array = (T[])factory.create(collection.size());
    return collection.toArray(array);
  }

  // ---------- combining

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> concat(@NotNull List<? extends T> list1, @NotNull List<? extends T> list2) {
    List<T> result = new ArrayList<>(list1.size() + list2.size());
    result.addAll(list1);
    result.addAll(list2);
    return result;
  }

  @SafeVarargs
  @NotNull
  @Contract(pure = true)
  public static <T> List<T> concat(@NotNull List<? extends T> @NotNull ... lists) {
    List<T> result = new ArrayList<>();
    for (List<? extends T> list : lists) {
      result.addAll(list);
    }
    return result;
  }

  /**
   * A view that walks the iterables one after another.
   */
  @SafeVarargs
  @NotNull
  @Contract(pure = true)
  public static <T> Iterable<T> concat(@NotNull Iterable<? extends T> @NotNull ... iterables) {
    return () -> new Iterator<T>() {
      private int myIndex;
      private Iterator<? extends T> myCurrent = Collections.emptyIterator();

      @Override
      public boolean hasNext() {
        while (!myCurrent.hasNext() && myIndex < iterables.length) {
          myCurrent = iterables[myIndex++].iterator();
        }
        return myCurrent.hasNext();
      }

      @Override
      public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        return myCurrent.next();
      }
    };
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> concat(@NotNull Iterable<? extends Collection<? extends T>> lists) {
    List<T> result = new ArrayList<>();
    for (Collection<? extends T> list : lists) {
      result.addAll(list);
    }
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> flatten(@NotNull Collection<? extends Collection<? extends T>> collections) {
    return concat(collections);
  }

  @NotNull
  @Contract(pure = true)
  public static <T> Set<T> union(@NotNull Set<? extends T> set1, @NotNull Set<? extends T> set2) {
    Set<T> result = new LinkedHashSet<>(set1);
    result.addAll(set2);
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <T> Collection<T> union(@NotNull Collection<? extends T> set1, @NotNull Collection<? extends T> set2) {
    Set<T> result = new LinkedHashSet<>(set1);
    result.addAll(set2);
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <K, V> Map<K, V> union(@NotNull Map<? extends K, ? extends V> map1, @NotNull Map<? extends K, ? extends V> map2) {
    Map<K, V> result = new LinkedHashMap<>(map1);
    result.putAll(map2);
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <T> Collection<T> intersection(@NotNull Collection<? extends T> collection1, @NotNull Collection<? extends T> collection2) {
    List<T> result = new ArrayList<>();
    for (T t : collection1) {
      if (collection2.contains(t)) result.add(t);
    }
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <E extends Enum<E>> EnumSet<E> intersection(@NotNull EnumSet<E> collection1, @NotNull EnumSet<E> collection2) {
    EnumSet<E> result = EnumSet.copyOf(collection1);
    result.retainAll(collection2);
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <T> Collection<T> subtract(@NotNull Collection<? extends T> from, @NotNull Collection<? extends T> what) {
    Set<T> set = new LinkedHashSet<>(from);
    set.removeAll(what);
    return set;
  }

  // ---------- ordering

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> reverse(@NotNull List<? extends T> elements) {
    List<T> result = new ArrayList<>(elements);
    Collections.reverse(result);
    return result;
  }

  public static <T extends Comparable<? super T>> void sort(@NotNull List<T> list) {
    Collections.sort(list);
  }

  public static <T> void sort(@NotNull List<T> list, @NotNull Comparator<? super T> comparator) {
    list.sort(comparator);
  }

  public static <T> void sort(T @NotNull [] array, @NotNull Comparator<? super T> comparator) {
    Arrays.sort(array, comparator);
  }

  @NotNull
  @Contract(pure = true)
  public static <T extends Comparable<? super T>> List<T> sorted(@NotNull Collection<? extends T> list) {
    List<T> result = new ArrayList<>(list);
    Collections.sort(result);
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static <T> List<T> sorted(@NotNull Collection<? extends T> list, @NotNull Comparator<? super T> comparator) {
    List<T> result = new ArrayList<>(list);
    result.sort(comparator);
    return result;
  }

  /**
   * A multimap whose keys are kept in their natural order.
   */
  public static class KeyOrderedMultiMap<K extends Comparable<? super K>, V> extends MultiMap<K, V> {
    @NotNull
    @Override
    protected Map<K, Collection<V>> createMap() {
      return new TreeMap<>();
    }
  }
}
