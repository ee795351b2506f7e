/*
 * A type parameter provider whose parameters come from an optional list; lookup by name scans that
 * list in order.
 */
package com.intellij.lang.javascript.psi.ecma6;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptTypeParameterListOwner extends TypeScriptTypeParameterProvider {
  @Nullable
  TypeScriptTypeParameterList getTypeParameterList();

  @NotNull
  default TypeScriptTypeParameter[] getTypeParameters() {
    final TypeScriptTypeParameterList list = getTypeParameterList();
    // Without a list, the shared empty array keeps callers free of null checks.
    return list != null ? list.getTypeParameters() : TypeScriptTypeParameter.EMPTY_ARRAY;
  }

  @Override
  @Nullable
  default TypeScriptGenericOrMappedTypeParameter getTypeParameter(@NotNull String name) {
    for (TypeScriptTypeParameter parameter : getTypeParameters()) {
      // The first match wins, and a parameter with a null name never matches.
      if (name.equals(parameter.getName())) return parameter;
    }
    return null;
  }
}
