package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;

/**
 * Stub of a specifier of an export clause.
 */
public interface ES6ExportSpecifierStub extends ES6ImportExportSpecifierStub<ES6ExportSpecifier> {
}
