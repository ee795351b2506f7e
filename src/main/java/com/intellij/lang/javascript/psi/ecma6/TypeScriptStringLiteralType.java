/*
 * A string literal used as a type, with no members.
 */
package com.intellij.lang.javascript.psi.ecma6;

public interface TypeScriptStringLiteralType extends TypeScriptLiteralType {
}
