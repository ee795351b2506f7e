package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.resolve.processors.JSResolveProcessor;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the processors that look for the declarations of a name.
 */
public abstract class JSResolveProcessorBase implements JSResolveProcessor {
  /**
   * The name looked for; null to take every declaration.
   */
  @Nullable protected final String myName;

  protected JSResolveProcessorBase(@Nullable String name) {
    myName = name;
  }

  @Nullable
  @Override
  public String getName() {
    return myName;
  }
}
