package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;

/**
 * Stub of the alias of an export specifier.
 */
public interface ES6ExportSpecifierAliasStub extends JSQualifiedStub<ES6ExportSpecifierAlias> {
}
