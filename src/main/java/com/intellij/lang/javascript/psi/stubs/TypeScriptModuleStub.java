package com.intellij.lang.javascript.psi.stubs;

import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;

/**
 * Stub of a module or namespace declaration.
 */
public interface TypeScriptModuleStub extends JSQualifiedStub<TypeScriptModule> {
  /**
   * Internal and external modules share this stub; this flag tells them apart.
   */
  boolean isInternal();

  boolean isAugmentation();
}
