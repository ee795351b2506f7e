package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;

/**
 * Stub of a specifier of an import clause.
 */
public interface ES6ImportSpecifierStub extends ES6ImportExportSpecifierStub<ES6ImportSpecifier> {
}
