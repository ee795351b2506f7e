/*
 * A TypeScript function written as an expression, with no members of its own.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSFunctionExpression;

public interface TypeScriptFunctionExpression extends TypeScriptFunction, JSFunctionExpression {
}
