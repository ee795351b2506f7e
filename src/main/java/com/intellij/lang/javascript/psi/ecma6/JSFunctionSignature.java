package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSOptionalOwner;

/**
 * A function without body that only declares a signature.
 */
public interface JSFunctionSignature extends JSFunction, JSComputedPropertyNameOwner, JSOptionalOwner {
}
