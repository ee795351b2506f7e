/*
 * A TypeScript function written as a property of an object, with no members.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;

public interface TypeScriptFunctionProperty extends TypeScriptFunction, ES6FunctionProperty {
}
