// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

/**
 * A token that is its own element.
 */
public class LeafPsiElement extends LeafElement implements PsiElement {
  public LeafPsiElement(@NotNull IElementType type, @NotNull CharSequence text) {
    super(type, text);
  }

  @Override
  public ASTNode getNode() {
    return this;
  }

  @Override
  public PsiElement getParent() {
    CompositeElement parent = getTreeParent();
    return parent == null ? null : parent.getPsi();
  }

  @Override
  @NotNull
  public PsiElement[] getChildren() {
    return PsiElement.EMPTY_ARRAY;
  }

  @Override
  public PsiFile getContainingFile() {
    return SharedImplUtil.getContainingFile(this);
  }

  @Override
  @NotNull
  public Language getLanguage() {
    return getElementType().getLanguage();
  }

  @Override
  public boolean isValid() {
    // Here the element counts as valid whenever its tree hangs under a file root; the real IDE
    // also requires that containing file to be valid itself.
    return getContainingFile() != null;
  }

  @NotNull
  public IElementType getTokenType() {
    return getElementType();
  }

  @Override
  public String toString() {
    return "PsiElement(" + getElementType() + ")";
  }
}
