/*
 * Makes the infer type a named stub, so its variable name can be read without the tree.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptInferType;
import com.intellij.psi.stubs.NamedStub;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of an infer type.
 */
public interface TypeScriptInferTypeStub extends JSStubElement<TypeScriptInferType>, NamedStub<TypeScriptInferType> {
  @Nullable
  String getVariableName();
}
