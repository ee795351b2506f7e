package com.intellij.lang.javascript.psi.resolve.context;

import com.intellij.psi.PsiElement;

/**
 * Wrap type into promise and add overridden context to allow to detect proper promise class
 */
public class JSWrapInPromiseTypeElement implements JSApplyContextElement {
  /**
   * This context may be null, because the constructor does not check it.
   */
  private final PsiElement myContext;

  public JSWrapInPromiseTypeElement(PsiElement context) {
    myContext = context;
  }

  public PsiElement getContext() {
    return myContext;
  }
}
