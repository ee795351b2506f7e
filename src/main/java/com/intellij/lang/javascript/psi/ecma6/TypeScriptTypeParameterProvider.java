package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element whose type parameters take part in resolving the names of types below it.
 */
public interface TypeScriptTypeParameterProvider extends JSElement {
  /**
   * Null when this element provides no type parameter of that name.
   */
  @Nullable
  TypeScriptGenericOrMappedTypeParameter getTypeParameter(@NotNull String name);
}
