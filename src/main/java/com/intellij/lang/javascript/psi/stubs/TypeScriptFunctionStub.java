/*
 * Adds an optional mark to function stubs, readable without parsing the tree.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;

/**
 * Stub of a TypeScript function.
 */
public interface TypeScriptFunctionStub<T extends TypeScriptFunction> extends JSFunctionStub<T> {
  boolean isOptional();
}
