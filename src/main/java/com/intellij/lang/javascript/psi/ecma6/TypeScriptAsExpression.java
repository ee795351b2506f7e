/*
 * An as cast, which adds nothing to the general cast expression.
 */
package com.intellij.lang.javascript.psi.ecma6;

public interface TypeScriptAsExpression extends TypeScriptCastExpression {
}
