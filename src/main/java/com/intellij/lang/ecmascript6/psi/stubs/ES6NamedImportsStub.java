package com.intellij.lang.ecmascript6.psi.stubs;

import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.javascript.psi.stubs.JSStubElement;

/**
 * Stub of the braces of an import clause; the specifiers are its children.
 */
public interface ES6NamedImportsStub extends JSStubElement<ES6NamedImports> {
}
