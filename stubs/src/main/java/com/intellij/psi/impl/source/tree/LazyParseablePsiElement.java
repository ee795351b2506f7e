// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A lazily parsed node that is its own element.
 */
public class LazyParseablePsiElement extends LazyParseableElement implements PsiElement {
  public LazyParseablePsiElement(@NotNull IElementType type, @Nullable CharSequence buffer) {
    super(type, buffer);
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

  /** The name of the element, for elements that have one; none here. */
  @Nullable
  public String getName() {
    return null;
  }

  @Override
  public boolean isValid() {
    // Checks only for a file; the platform also asks the file's validity.
    return getContainingFile() != null;
  }

  @Override
  public String toString() {
    return "PsiElement(" + getElementType() + ")";
  }
}
