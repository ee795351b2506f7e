package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

import org.jetbrains.annotations.Nullable;

/**
 * Stub of a specifier of an import or export clause: the name it refers to.
 */
public interface ES6ImportExportSpecifierStub<T extends ES6ImportExportSpecifier> extends JSStubElement<T> {
  @Nullable
  String getReferencedName();

  /**
   * Whether the specifier is about the default export rather than a named one.
   */
  boolean isDefault();
}
