/*
 * Combines a function-valued object property with an owner of a possibly computed property name.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;

public interface ES6FunctionProperty extends JSFunctionProperty, JSComputedPropertyNameOwner {
}
