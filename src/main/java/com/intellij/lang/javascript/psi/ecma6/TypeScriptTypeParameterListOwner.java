package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptTypeParameterListOwner extends JSElement {
  @Nullable
  TypeScriptTypeParameterList getTypeParameterList();

  @NotNull
  default TypeScriptTypeParameter[] getTypeParameters() {
    final TypeScriptTypeParameterList list = getTypeParameterList();
    return list != null ? list.getTypeParameters() : TypeScriptTypeParameter.EMPTY_ARRAY;
  }
}
