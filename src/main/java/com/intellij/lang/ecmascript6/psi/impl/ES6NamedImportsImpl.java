/*
 * Models a group of import specifiers that can be backed either by a parsed AST node or by a stub,
 * so specifiers can be read without parsing. The two constructors match these two backings, and
 * getSpecifiers works over whichever one is present.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.psi.stubs.ES6NamedImportsStub;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSStubElementImpl;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class ES6NamedImportsImpl extends JSStubElementImpl<ES6NamedImportsStub> implements ES6NamedImports, StubBasedPsiElement<ES6NamedImportsStub> {

  /**
   * Shared filter so that getSpecifiers collects only IMPORT_SPECIFIER children and skips every
   * other child type.
   */
  private static final TokenSet IMPORT_SPECIFIER_TOKEN_SET = TokenSet.create(ES6ElementTypes.IMPORT_SPECIFIER);

  public ES6NamedImportsImpl(@NotNull ASTNode node) {
    super(node);
  }

  public ES6NamedImportsImpl(@NotNull ES6NamedImportsStub stub, @NotNull IStubElementType type) {
    super(stub, type);
  }

  @Override
  @NotNull
  public ES6ImportSpecifier[] getSpecifiers() {
    // Reads children from the stub when one exists and otherwise from the AST. The result is never
    // null, so an empty group gives an empty array.
    return getStubOrPsiChildren(IMPORT_SPECIFIER_TOKEN_SET, ES6ImportSpecifier.ARRAY_FACTORY);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6NamedImports(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
