package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSElement;

/**
 * A type that exists only at compile time: an interface, a type alias and the like.
 */
public interface TypeScriptCompileTimeType extends JSElement {
}
