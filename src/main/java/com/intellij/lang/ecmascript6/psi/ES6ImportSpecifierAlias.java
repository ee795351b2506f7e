/*
 * Joins the shared import/export alias behavior with a stub type of its own for import aliases.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierAliasStub;
import com.intellij.psi.StubBasedPsiElement;

public interface ES6ImportSpecifierAlias extends ES6ImportExportSpecifierAlias, StubBasedPsiElement<ES6ImportSpecifierAliasStub> {
}
