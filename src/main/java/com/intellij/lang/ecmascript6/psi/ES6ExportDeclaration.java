package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportDeclarationStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stub-based, so its export information can be read without parsing the file.
 */
public interface ES6ExportDeclaration extends ES6ImportExportDeclaration, StubBasedPsiElement<ES6ExportDeclarationStub> {
  @NotNull
  ES6ExportSpecifier[] getExportSpecifiers();

  @Nullable
  ES6ExportedDefaultBinding getExportedDefaultBinding();

  /**
   * Whether the declaration exports all names of a module: export * from "module".
   */
  boolean isExportAll();

  /**
   * Whether the declaration exports names of another module.
   */
  default boolean isReExport() {
    // Any export with a from clause counts as a re-export, including export * from "module".
    return getFromClause() != null;
  }
}
