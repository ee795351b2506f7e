package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A module name that a configuration maps to other paths, with the place where the mapping is
 * declared.
 */
public interface JSModuleMappingInfo {
  /**
   * The mapped name as written in imports, without the {@code *} of a pattern.
   */
  @NotNull
  String getMappedName();

  /**
   * The declaration of the mapping, for navigation; null when it is gone or when the mapping keeps
   * no declaration.
   */
  @Nullable
  default PsiElement getElement() {
    // This default suits mappings that keep no declaration, so callers must handle null.
    return null;
  }
}
