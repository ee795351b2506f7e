/*
 * A TypeScript field, which is both a TypeScript variable and a field.
 */
package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSField;

public interface TypeScriptField extends TypeScriptVariable, JSField {
}
