// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Immutable values that a resolve pass carries down while it walks declarations.
 */
public class ResolveState {
  private static final ResolveState ourInitialState = new ResolveState();

  private final Map<Key<?>, Object> myValues;

  private ResolveState() {
    myValues = new HashMap<>();
  }

  private ResolveState(@NotNull Map<Key<?>, Object> values) {
    myValues = values;
  }

  @NotNull
  public static ResolveState initial() {
    return ourInitialState;
  }

  @NotNull
  public <T> ResolveState put(@NotNull Key<T> key, T value) {
    Map<Key<?>, Object> values = new HashMap<>(myValues);
    values.put(key, value);
    return new ResolveState(values);
  }

  @NotNull
  public ResolveState putAll(@NotNull ResolveState state) {
    Map<Key<?>, Object> values = new HashMap<>(myValues);
    values.putAll(state.myValues);
    return new ResolveState(values);
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public <T> T get(@NotNull Key<T> key) {
    return (T)myValues.get(key);
  }
}
