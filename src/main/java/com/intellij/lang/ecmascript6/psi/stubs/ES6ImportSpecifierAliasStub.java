package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;

/**
 * Stub of the alias of an import specifier.
 */
public interface ES6ImportSpecifierAliasStub extends JSQualifiedStub<ES6ImportSpecifierAlias> {
}
