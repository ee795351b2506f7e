/*
 * Models a custom-property mixin "--name: { ... }" as a stub-backed element. The name comes from
 * the stub when one is present, otherwise from the first identifier token in the tree. The block
 * is the first CssBlock child.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssBlock;
import com.intellij.psi.css.CssCustomMixin;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.impl.stubs.CssNamedStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElement;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "--name: { ... }". The stub keeps the name.
 */
public class CssCustomMixinImpl extends CssStubElement<CssNamedStub> implements CssCustomMixin {
  public CssCustomMixinImpl(@NotNull CssNamedStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssCustomMixinImpl(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public String getName() {
    CssNamedStub stub = getStub();
    // A stub whose name is null falls through to the tree lookup, which needs the AST.
    if (stub != null && stub.getName() != null) return stub.getName();
    ASTNode name = getNode().findChildByType(CssElementTypes.CSS_IDENT);
    // An empty string, not null, keeps the @NotNull contract when the identifier is missing.
    return name != null ? name.getText() : "";
  }

  @Nullable
  @Override
  public CssBlock getBlock() {
    // Null when the mixin has no block child yet.
    return PsiTreeUtil.getChildOfType(this, CssBlock.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // CSS visitors get visitCustomMixin; others get visitElement.
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCustomMixin(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
