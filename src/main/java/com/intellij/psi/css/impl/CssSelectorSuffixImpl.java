/*
 * Base for selector suffixes that keep their name in one token. getNameIdentifier finds that
 * token, getName reads the stub first and falls back to the token, and setName rewrites the token
 * in place. References come from the registered providers, and the presentation icon follows the
 * suffix type that each subclass reports through getType.
 */
package com.intellij.psi.css.impl;

import com.intellij.css.util.CssPsiUtil;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.impl.stubs.CssNamedStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElement;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A selector suffix named by one token after its marker ('.', '#', ':' or '::').
 */
public abstract class CssSelectorSuffixImpl extends CssStubElement<CssNamedStub> implements CssSelectorSuffix {
  protected CssSelectorSuffixImpl(@NotNull CssNamedStub stub, @NotNull CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  protected CssSelectorSuffixImpl(@NotNull ASTNode node) {
    super(node);
  }

  /**
   * The token holding the name, null when it is missing.
   */
  @Nullable
  public PsiElement getNameIdentifier() {
    ASTNode name = getNode().findChildByType(CssElementTypes.NAME_TOKEN_TYPES);
    // The name token types are tried before CSS_HASH, so a name token wins when both kinds are
    // present.
    if (name == null) name = getNode().findChildByType(CssElementTypes.CSS_HASH);
    return name != null ? name.getPsi() : null;
  }

  @Nullable
  @Override
  public String getName() {
    CssNamedStub stub = getStub();
    // Reading the stub first avoids building the syntax tree for stub-built elements.
    if (stub != null) return stub.getName();
    PsiElement identifier = getNameIdentifier();
    return identifier != null ? identifier.getText() : null;
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    PsiElement identifier = getNameIdentifier();
    if (identifier != null) {
      // With no name token the element is left unchanged and still returned, and no exception is
      // thrown.
      CssPsiUtil.replaceToken(identifier, name);
    }
    return this;
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    return ReferenceProvidersRegistry.getReferencesFromProviders(this);
  }

  @Override
  public ItemPresentation getPresentation() {
    // The icon is taken from getType, so each subclass shows its own.
    return new CssNamedItemPresentation(this, getType().getIcon());
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssSelectorSuffix(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
