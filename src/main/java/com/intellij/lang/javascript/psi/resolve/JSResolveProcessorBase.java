package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.scope.PsiScopeProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the processors that look for the declarations of a name.
 */
public abstract class JSResolveProcessorBase extends UserDataHolderBase implements JSResolveProcessor {
  /**
   * The name looked for; null to take every declaration.
   */
  @Nullable protected final String myName;

  protected JSResolveProcessorBase(@Nullable String name) {
    myName = name;
  }

  /**
   * A processor looking for the same name as the given processor (every declaration when that one
   * has no name).
   */
  protected JSResolveProcessorBase(@NotNull PsiScopeProcessor processor) {
    // A processor that is not a JSResolveProcessor has no name to pass on, so the new processor
    // takes every declaration.
    this(processor instanceof JSResolveProcessor ? ((JSResolveProcessor)processor).getName() : null);
  }

  @Nullable
  @Override
  public String getName() {
    return myName;
  }
}
