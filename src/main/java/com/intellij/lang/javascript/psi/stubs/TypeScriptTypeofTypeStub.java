/*
 * Keeps the referenced name of a typeof type, readable without loading the tree.
 */
package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a typeof type.
 */
public interface TypeScriptTypeofTypeStub extends JSStubElement<TypeScriptTypeofType> {
  @Nullable
  String getReferenceText();
}
