/*
 * Declares a JSStringType subclass whose single constructor always passes true as the first
 * superclass argument, along with the given source and context.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.types.primitives.JSStringType;

import org.jetbrains.annotations.NotNull;

public class JSForInStringType extends JSStringType {
  public JSForInStringType(@NotNull final JSTypeSource source, @NotNull final JSTypeContext staticOrInstance) {
    super(true, source, staticOrInstance);
  }
}
