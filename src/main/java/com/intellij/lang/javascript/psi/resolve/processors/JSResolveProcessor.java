package com.intellij.lang.javascript.psi.resolve.processors;

import com.intellij.psi.scope.PsiScopeProcessor;

import org.jetbrains.annotations.Nullable;

/**
 * A scope processor that looks for the declarations of one name, or of every name when the name is
 * null.
 */
public interface JSResolveProcessor extends PsiScopeProcessor {
  /**
   * Null acts as a wildcard: implementations must accept declarations of every name then, not
   * treat null as a missing name.
   */
  @Nullable
  String getName();
}
