/*
 * Provides the generic parameter type for conditional types, passing the id, source and applying
 * flag to JSGenericParameterImpl. The two-argument constructor sets applying to false.
 */
package com.intellij.lang.javascript.psi.types;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptConditionalTypeGenericParameterImpl extends JSGenericParameterImpl {
  public TypeScriptConditionalTypeGenericParameterImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id, @NotNull JSTypeSource source) {
    super(id, source, false);
  }

  public TypeScriptConditionalTypeGenericParameterImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id, @NotNull JSTypeSource source, boolean applying) {
    super(id, source, applying);
  }

  /**
   * Copies keep this subclass and its generic id, taking the new source and applying flag.
   */
  @Override
  public @NotNull JSGenericParameterImpl copyWithSourceAndApplying(@NotNull JSTypeSource source, boolean applying) {
    //noinspection ConstantConditions
    return new TypeScriptConditionalTypeGenericParameterImpl(getGenericId(), source, applying);
  }
}
