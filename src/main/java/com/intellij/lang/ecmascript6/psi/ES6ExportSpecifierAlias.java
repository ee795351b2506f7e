/*
 * Joins the shared import/export alias behavior with a stub type of its own for export aliases.
 */
package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierAliasStub;
import com.intellij.psi.StubBasedPsiElement;

public interface ES6ExportSpecifierAlias extends ES6ImportExportSpecifierAlias, StubBasedPsiElement<ES6ExportSpecifierAliasStub> {
}
