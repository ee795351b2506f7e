package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.psi.PsiElement;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * A type given by a name that is resolved to its declarations when needed.
 */
public interface JSResolvableType extends JSType {
  @NotNull
  JSResolvedTypeInfo resolveType();

  /**
   * The elements the name resolves to.
   */
  @NotNull
  default Collection<PsiElement> getDeclarations() {
    // Resolves on every call, and the returned view can't be modified.
    return Collections.unmodifiableCollection(resolveType().getDeclarations());
  }
}
