// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A composite node that is its own element.
 */
public abstract class CompositePsiElement extends CompositeElement implements PsiElement {
  protected CompositePsiElement(@NotNull IElementType type) {
    super(type);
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
  public PsiFile getContainingFile() {
    return SharedImplUtil.getContainingFile(this);
  }

  @Override
  @NotNull
  public Language getLanguage() {
    return getElementType().getLanguage();
  }

  /**
   * The element of the first child node of the type, null when there is none.
   */
  @Nullable
  protected PsiElement findPsiChildByType(@NotNull IElementType type) {
    ASTNode node = findChildByType(type);
    return node == null ? null : node.getPsi();
  }

  /**
   * The element of the first child node whose type is in the set, null when there is none.
   */
  @Nullable
  protected PsiElement findPsiChildByType(@NotNull TokenSet types) {
    ASTNode node = findChildByType(types);
    return node == null ? null : node.getPsi();
  }

  /** The name of the element, for elements that have one; none here. */
  @Nullable
  public String getName() {
    return null;
  }

  @Override
  public boolean isValid() {
    // Only checks that a file holds the node; the platform also asks whether that file is itself
    // valid.
    return getContainingFile() != null;
  }

  @Override
  public String toString() {
    return "PsiElement(" + getElementType() + ")";
  }
}
