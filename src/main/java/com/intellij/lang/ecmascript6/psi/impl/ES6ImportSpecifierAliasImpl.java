/*
 * The concrete alias element for import specifiers. It inherits all naming and resolution from the
 * alias base, ties stub-built instances to the `IMPORT_SPECIFIER_ALIAS` element type, routes
 * JavaScript visitors to their import-alias callback, and shows the platform import icon.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.stubs.ES6ImportSpecifierAliasStub;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.PlatformIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportSpecifierAliasImpl extends ES6ImportExportSpecifierAliasBase<ES6ImportSpecifierAliasStub> implements
                                                                                                               ES6ImportSpecifierAlias {

  public ES6ImportSpecifierAliasImpl(final ASTNode node) {
    super(node);
  }

  public ES6ImportSpecifierAliasImpl(final ES6ImportSpecifierAliasStub stub) {
    // The element type is fixed here, so stubs of this class always map to import aliases and
    // never to export aliases.
    super(stub, ES6ElementTypes.IMPORT_SPECIFIER_ALIAS);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // JavaScript visitors get the dedicated callback. Any other visitor falls back to the generic
    // dispatch of the superclass.
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6ImportSpecifierAlias(this);
    } else {
      super.accept(visitor);
    }
  }

  @Nullable
  @Override
  public Icon getIcon(int flags) {
    return PlatformIcons.IMPORT_ICON;
  }
}
