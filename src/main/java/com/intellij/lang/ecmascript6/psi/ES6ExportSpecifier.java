package com.intellij.lang.ecmascript6.psi;

import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierStub;
import com.intellij.psi.StubBasedPsiElement;

import org.jetbrains.annotations.Nullable;

/**
 * A name in braces of an export, with the declaration and alias narrowed to their export kinds.
 */
public interface ES6ExportSpecifier extends ES6ImportExportSpecifier, StubBasedPsiElement<ES6ExportSpecifierStub> {
  @Override
  @Nullable
  ES6ExportDeclaration getDeclaration();
  @Override
  @Nullable
  ES6ExportSpecifierAlias getAlias();

  /**
   * Whether the specifier exports the name as the default: export {a as default}.
   */
  boolean isExportDefault();
}
