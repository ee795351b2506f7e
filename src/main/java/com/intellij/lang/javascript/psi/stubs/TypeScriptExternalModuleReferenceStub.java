package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a require(...) module reference of an import-equals declaration.
 */
public interface TypeScriptExternalModuleReferenceStub extends JSStubElement<TypeScriptExternalModuleReference> {
  /**
   * Module text of the require call; null when there is none.
   */
  @Nullable
  String getReferenceText();
}
