package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.typescript.psi.TypeScriptEntityName;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a qualified entity name.
 */
public interface TypeScriptEntityNameStub extends JSStubElement<TypeScriptEntityName> {
  /**
   * Text of the qualified name; may be null, so check before resolving it.
   */
  @Nullable
  String getReferenceText();
}
