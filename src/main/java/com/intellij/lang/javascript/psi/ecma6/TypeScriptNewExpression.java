/*
 * A TypeScript new expression that may carry type arguments.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSNewExpression;

public interface TypeScriptNewExpression extends JSNewExpression, TypeScriptTypeArgumentsListOwner {
}
