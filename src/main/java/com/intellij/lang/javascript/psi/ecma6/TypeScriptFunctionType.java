/*
 * A function type of TypeScript, both a function and a type.
 */
package com.intellij.lang.javascript.psi.ecma6;

public interface TypeScriptFunctionType extends TypeScriptFunction, TypeScriptType {
}
