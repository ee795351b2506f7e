package com.intellij.lang.javascript.psi.resolve.context;

import org.jetbrains.annotations.NotNull;

/**
 * Appends a property name to the type. Based on item to apply.
 */
public class JSApplyPropertyElement implements JSApplyContextElement {
  /**
   * This is the property name to append to the type being evaluated.
   */
  @NotNull
  private final String myName;

  public JSApplyPropertyElement(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }
}
