/*
 * A Flow function type that is at once a function, a type and optional, with type parameters.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSOptionalOwner;

public interface FlowJSFunctionType extends JSFunction, TypeScriptTypeParameterListOwner, JSOptionalOwner, TypeScriptType {
}
