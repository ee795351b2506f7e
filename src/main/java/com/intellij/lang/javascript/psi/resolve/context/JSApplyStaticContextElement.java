package com.intellij.lang.javascript.psi.resolve.context;

/**
 * Marks that the type is used on its static side (the constructor itself, not an instance).
 */
public final class JSApplyStaticContextElement implements JSApplyContextElement {
  /**
   * The class holds no state, so this one shared instance serves every use.
   */
  public static final JSApplyStaticContextElement INSTANCE = new JSApplyStaticContextElement();

  /**
   * Private so that INSTANCE stays the only instance.
   */
  private JSApplyStaticContextElement() {
  }
}
