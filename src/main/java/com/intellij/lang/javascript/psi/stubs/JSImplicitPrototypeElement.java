package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecmal4.JSClass;

/**
 * The implicit "prototype" member of a class.
 */
public interface JSImplicitPrototypeElement extends JSImplicitElement {
  JSClass getOwnerClass();
}
