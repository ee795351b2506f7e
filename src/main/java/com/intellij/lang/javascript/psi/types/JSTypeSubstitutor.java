package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values of generic parameters: maps the id of each parameter to the type that stands for it.
 * Entries keep their insertion order.
 */
public class JSTypeSubstitutor {
  /**
   * The substitutor with no entries. It must not be changed.
   */
  public static final JSTypeSubstitutor EMPTY = new JSTypeSubstitutor(Collections.<JSTypeGenericId, JSType>emptyMap(), true);

  /**
   * Identifies a generic parameter.
   */
  public interface JSTypeGenericId {
    @NotNull
    String getName();
  }

  /**
   * A generic parameter known by its name only; equal names are equal ids.
   */
  public static final class StringGenericId implements JSTypeGenericId {
    @NotNull private final String myName;

    public StringGenericId(@NotNull String name) {
      myName = name;
    }

    @NotNull
    @Override
    public String getName() {
      return myName;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof StringGenericId && myName.equals(((StringGenericId)o).myName);
    }

    @Override
    public int hashCode() {
      return myName.hashCode();
    }

    @Override
    public String toString() {
      return "<" + myName + ">";
    }
  }

  /**
   * A substitutor that matches the parameters by name only, whatever declared them. It is used for
   * elements whose ids were built in another copy of the declarations.
   */
  public static final class StringTypeSubstitutor extends JSTypeSubstitutor {
    public StringTypeSubstitutor(@NotNull JSTypeSubstitutor substitutor) {
      // Copies through the overridden put, so every key becomes a StringGenericId. Two ids with
      // one name collapse into one entry, and the later value wins.
      for (Map.Entry<JSTypeGenericId, JSType> entry : substitutor.myMap.entrySet()) {
        put(entry.getKey(), entry.getValue());
      }
    }

    @Override
    public void put(@NotNull JSTypeGenericId id, @Nullable JSType type) {
      // A key is converted on put, and the same conversion is made on get and containsId, so
      // lookups by any id match by name.
      super.put(id instanceof StringGenericId ? id : new StringGenericId(id.getName()), type);
    }

    @Nullable
    @Override
    public JSType get(@NotNull JSTypeGenericId id) {
      return super.get(id instanceof StringGenericId ? id : new StringGenericId(id.getName()));
    }

    @Override
    public boolean containsId(@NotNull JSTypeGenericId id) {
      return super.containsId(id instanceof StringGenericId ? id : new StringGenericId(id.getName()));
    }
  }

  @NotNull private final Map<JSTypeGenericId, JSType> myMap;

  public JSTypeSubstitutor() {
    myMap = new LinkedHashMap<>();
  }

  public JSTypeSubstitutor(@NotNull JSTypeSubstitutor substitutor) {
    myMap = new LinkedHashMap<>(substitutor.myMap);
  }

  /**
   * The values of JavaScript (or ActionScript) generic parameters, known by their names.
   */
  public JSTypeSubstitutor(@NotNull Map<String, ? extends JSType> jsGenerics) {
    myMap = new LinkedHashMap<>();
    for (Map.Entry<String, ? extends JSType> entry : jsGenerics.entrySet()) {
      putForJSGenerics(entry.getKey(), entry.getValue());
    }
  }

  /**
   * A substitutor over the map itself; the shared empty substitutor keeps an immutable map, so
   * nothing can be put into it.
   */
  private JSTypeSubstitutor(@NotNull Map<JSTypeGenericId, JSType> map, boolean useAsIs) {
    // With useAsIs the map is shared, not copied. The EMPTY map is immutable, so put on EMPTY
    // throws.
    myMap = useAsIs ? map : new LinkedHashMap<>(map);
  }

    /**
   * The substitutor with every value transformed; this substitutor itself when no value changes.
   */
  @NotNull
  public JSTypeSubstitutor transformValues(@NotNull java.util.function.Function<? super JSType, ? extends JSType> transform) {
    Map<JSTypeGenericId, JSType> result = null;
    for (Map.Entry<JSTypeGenericId, JSType> entry : myMap.entrySet()) {
      JSType value = entry.getValue();
      JSType transformed = transform.apply(value);
      // Compared by identity: an equal but distinct value counts as changed. The copy is made on
      // the first change and keeps earlier entries as they were.
      if (transformed != value && result == null) {
        result = new LinkedHashMap<>(myMap);
      }
      if (result != null) {
        // A null result removes the entry.
        if (transformed != null) result.put(entry.getKey(), transformed);
        else result.remove(entry.getKey());
      }
    }
    // The new map is used as is, since no one else holds it.
    return result == null ? this : new JSTypeSubstitutor(result, true);
  }

  public void put(@NotNull JSTypeGenericId id, @Nullable JSType type) {
    // A null type is ignored: it neither stores nor removes, so an existing value stays.
    if (type == null) return;
    myMap.put(id, type);
  }

  public void putAll(@NotNull JSTypeSubstitutor substitutor) {
    for (Map.Entry<JSTypeGenericId, JSType> entry : substitutor.myMap.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Puts the value of a parameter known by its name, as the generics of JavaScript and
   * ActionScript are.
   */
  public void putForJSGenerics(@NotNull String name, @Nullable JSType type) {
    put(new StringGenericId(name), type);
  }

  @Nullable
  public JSType get(@NotNull JSTypeGenericId id) {
    return myMap.get(id);
  }

  @Nullable
  public JSType getForJSGenerics(@NotNull String name) {
    return get(new StringGenericId(name));
  }

  public boolean containsId(@NotNull JSTypeGenericId id) {
    return myMap.containsKey(id);
  }

  public boolean isEmpty() {
    return myMap.isEmpty();
  }

  public int size() {
    return myMap.size();
  }

  @NotNull
  public Set<JSTypeGenericId> keys() {
    // A read-only view that still shows later puts.
    return Collections.unmodifiableSet(myMap.keySet());
  }

  @NotNull
  public Collection<JSType> types() {
    return Collections.unmodifiableCollection(myMap.values());
  }

  @NotNull
  public Set<Map.Entry<JSTypeGenericId, JSType>> entries() {
    return Collections.unmodifiableSet(myMap.entrySet());
  }

  /**
   * A new substitutor with the entries of this one and of the given one; the given one wins for a
   * parameter that both have.
   */
  @NotNull
  public JSTypeSubstitutor combine(@NotNull JSTypeSubstitutor other) {
    return combine(this, other);
  }

  /**
   * The entries of both, the second winning for a parameter both have. When the first adds nothing
   * to the second, the second itself is returned (and the first when the second is empty).
   */
  @NotNull
  public static JSTypeSubstitutor combine(@NotNull JSTypeSubstitutor first, @NotNull JSTypeSubstitutor second) {
    // Either shortcut returns an existing instance. Putting into the result changes that instance.
    if (second.isEmpty()) return first;
    // The second wins every key the first has, so the first adds nothing.
    if (second.myMap.keySet().containsAll(first.myMap.keySet())) return second;
    JSTypeSubstitutor result = new JSTypeSubstitutor(first);
    result.putAll(second);
    return result;
  }

  /**
   * Like {@link #combine(JSTypeSubstitutor, JSTypeSubstitutor)}, but the values of the second are
   * first applied with the first (e.g. so that inferred values that name explicit parameters get
   * their explicit values).
   */
  @NotNull
  public static JSTypeSubstitutor combineWithApplying(@NotNull JSTypeSubstitutor first,
                                                      @NotNull JSTypeSubstitutor second,
                                                      @NotNull BiFunction<? super JSType, ? super JSTypeSubstitutor, ? extends JSType> apply) {
    JSTypeSubstitutor applied = new JSTypeSubstitutor();
    for (Map.Entry<JSTypeGenericId, JSType> entry : second.myMap.entrySet()) {
      // A null result of apply is dropped by put, so the first's value stays for that id.
      applied.put(entry.getKey(), apply.apply(entry.getValue(), first));
    }
    JSTypeSubstitutor result = new JSTypeSubstitutor(first);
    result.putAll(applied);
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Only the entries count, so a StringTypeSubstitutor equals a plain one with the same entries.
    return o instanceof JSTypeSubstitutor && myMap.equals(((JSTypeSubstitutor)o).myMap);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myMap);
  }

  @Override
  public String toString() {
    return myMap.toString();
  }
}
