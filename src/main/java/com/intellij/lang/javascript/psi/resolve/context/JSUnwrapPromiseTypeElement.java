package com.intellij.lang.javascript.psi.resolve.context;

/**
 * Based on type extract underlying promise type
 */
public class JSUnwrapPromiseTypeElement implements JSApplyContextElement {

  /**
   * The class holds no state, so this one shared instance serves every use.
   */
  public static final JSApplyContextElement INSTANCE = new JSUnwrapPromiseTypeElement();
}
