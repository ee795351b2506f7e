package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ExportSpecifierAliasStub;

import org.jetbrains.annotations.NotNull;

/**
 * The {@code as b} of {@code export {a as b}}: the name under which the module exports the
 * symbol.
 */
public class ES6ExportSpecifierAliasImpl extends ES6ImportExportSpecifierAliasBase<ES6ExportSpecifierAliasStub>
  implements ES6ExportSpecifierAlias {

  /**
   * Built from the tree when the file is parsed.
   */
  public ES6ExportSpecifierAliasImpl(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * Built from a stub, with EXPORT_SPECIFIER_ALIAS as its element type, so no tree is needed.
   */
  public ES6ExportSpecifierAliasImpl(@NotNull final ES6ExportSpecifierAliasStub stub) {
    super(stub, ES6ElementTypes.EXPORT_SPECIFIER_ALIAS);
  }
}
