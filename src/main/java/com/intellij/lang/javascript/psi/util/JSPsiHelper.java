package com.intellij.lang.javascript.psi.util;

/**
 * Dialect-specific questions about the tree; the shared instance answers for plain JavaScript.
 */
public class JSPsiHelper {
  public static final JSPsiHelper INSTANCE = new JSPsiHelper();

  /**
   * Protected, so only subclasses create more; plain JavaScript uses INSTANCE.
   */
  protected JSPsiHelper() {
  }
}
