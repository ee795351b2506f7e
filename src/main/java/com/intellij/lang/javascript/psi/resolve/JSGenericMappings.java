/*
 * Holds two multimaps from generic type ids to types: a direct mapping and a deep mapping.
 * copyWithMapping builds a holder with a different direct mapping that shares the same deep
 * mapping instance.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.util.containers.MultiMap;

import org.jetbrains.annotations.NotNull;

public final class JSGenericMappings {

  @NotNull
  private final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> myMapping;
  @NotNull
  private final MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> myDeepMapping;

  public JSGenericMappings() {
    // Both maps start empty.
    this(MultiMap.createSmart(), MultiMap.createSmart());
  }

  public JSGenericMappings(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping) {
    // The deep mapping starts empty, and the caller's direct mapping is kept as given.
    this(mapping, MultiMap.createSmart());
  }

  private JSGenericMappings(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping,
                            @NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> deepMapping) {
    this.myMapping = mapping;
    this.myDeepMapping = deepMapping;
  }

  public @NotNull JSGenericMappings copyWithMapping(@NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> mapping) {
    // The deep mapping object is shared, not copied, so changes made through either holder are
    // seen by both.
    return new JSGenericMappings(mapping, getDeepMapping());
  }

  public @NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> getMapping() {
    // Returns the live map, so callers' changes affect this holder.
    return myMapping;
  }

  public @NotNull MultiMap<JSTypeSubstitutor.JSTypeGenericId, JSType> getDeepMapping() {

    return myDeepMapping;
  }

}
