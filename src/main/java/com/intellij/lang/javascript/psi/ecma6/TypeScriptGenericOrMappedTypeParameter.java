package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.psi.PsiNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A generic parameter: of a type parameter list, of a mapped type or an infer type.
 */
public interface TypeScriptGenericOrMappedTypeParameter extends JSElement, PsiNamedElement {
  /**
   * The id a JSTypeSubstitutor keys this parameter by; never null, so no check is needed.
   */
  @NotNull
  JSTypeSubstitutor.JSTypeGenericId getGenericId();

  @Nullable
  JSElement getOwner();
}
