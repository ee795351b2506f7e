package com.intellij.lang.javascript.psi.ecma6;

/**
 * A readonly type of a cast: x as const.
 */
public interface TypeScriptConstType extends TypeScriptType {
}
