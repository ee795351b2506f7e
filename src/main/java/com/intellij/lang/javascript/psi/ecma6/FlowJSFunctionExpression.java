/*
 * Marks a function expression of Flow as a TypeScript function expression, with no members.
 */
package com.intellij.lang.javascript.psi.ecma6;

public interface FlowJSFunctionExpression extends TypeScriptFunctionExpression {
}
