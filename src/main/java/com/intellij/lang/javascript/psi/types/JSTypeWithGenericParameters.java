package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A type that declares generic parameters of its own; inside it they are not outer parameters.
 */
public interface JSTypeWithGenericParameters extends JSType {
  /**
   * The generic parameters this type declares itself; never null, possibly empty.
   */
  @NotNull
  Set<JSTypeSubstitutor.JSTypeGenericId> getGenericIds();
}
