package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.javascript.psi.JSFunction;

import org.jetbrains.annotations.NotNull;

/**
 * Describes a function for the Change Signature dialog.
 */
public final class JSMethodDescriptorFactory {
  private JSMethodDescriptorFactory() {
  }

  /**
   * @param forceConstructor describe the function as a constructor even when it is not declared
   *                         as one, e.g. a class constructor that is going to be created
   */
  @NotNull
  public static JSMethodDescriptor create(@NotNull JSFunction method, boolean forceConstructor) {
    // A new descriptor on every call; it reads the function's parameters and dialect as they are
    // at this moment.
    return new JSMethodDescriptor(method, forceConstructor);
  }
}
