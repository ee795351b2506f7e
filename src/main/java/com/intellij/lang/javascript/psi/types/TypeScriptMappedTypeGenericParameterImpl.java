/*
 * A generic parameter for mapped types, which differs from its base only in keeping its own class
 * when it is copied.
 */
package com.intellij.lang.javascript.psi.types;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptMappedTypeGenericParameterImpl extends JSGenericParameterImpl {
  public TypeScriptMappedTypeGenericParameterImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id,
                                                  @NotNull JSTypeSource source) {
    // The short constructor creates a non-applying parameter.
    super(id, source, false);
  }

  public TypeScriptMappedTypeGenericParameterImpl(@NotNull JSTypeSubstitutor.JSTypeGenericId id,
                                                  @NotNull JSTypeSource source,
                                                  boolean isApplying) {
    super(id, source, isApplying);
  }

  @Override
  @NotNull
  public JSGenericParameterImpl copyWithSourceAndApplying(@NotNull JSTypeSource source, boolean applying) {
    // Copies keep this class and the generic id, and change only the source and the applying flag.
    return new TypeScriptMappedTypeGenericParameterImpl(getGenericId(), source, applying);
  }
}
