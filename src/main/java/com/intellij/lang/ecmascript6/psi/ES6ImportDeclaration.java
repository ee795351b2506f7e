package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportDeclarationStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ES6ImportDeclaration extends ES6ImportExportDeclaration, StubBasedPsiElement<ES6ImportDeclarationStub> {
  /**
   * The default and namespace bindings; an empty array, never null, when there are none.
   */
  @NotNull
  ES6ImportedBinding[] getImportedBindings();

  @NotNull
  ES6ImportSpecifier[] getImportSpecifiers();

  /**
   * Null when the import has no braces.
   */
  @Nullable
  ES6NamedImports getNamedImports();

  /**
   * The text of the module of a declaration like import "module"; that imports nothing by name.
   */
  @Nullable
  String getImportModuleText();
}
