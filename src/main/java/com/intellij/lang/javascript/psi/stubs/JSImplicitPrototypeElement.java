package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;

import org.jetbrains.annotations.Nullable;

/**
 * The implicit "prototype" member of a class.
 */
public interface JSImplicitPrototypeElement extends JSImplicitElement {
  /**
   * The class whose prototype this is; getJSType reports that class's type, or null.
   */
  JSClass getOwnerClass();

  /**
   * The type of the prototype: the type of its class.
   */
  @Nullable
  JSType getJSType();
}
