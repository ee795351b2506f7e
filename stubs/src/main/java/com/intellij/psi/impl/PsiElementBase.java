// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl;

import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.source.tree.TreeElement;
import org.jetbrains.annotations.Nullable;

/**
 * The base of elements that are not tree nodes themselves.
 */
public abstract class PsiElementBase extends ElementBase implements NavigatablePsiElement {
  /**
   * With no parent this gives null, where the IDE's PsiElementBase throws
   * PsiInvalidElementAccessException; navigate below does nothing here.
   */
  @Override
  public PsiFile getContainingFile() {
    PsiElement parent = getParent();
    return parent == null ? null : parent.getContainingFile();
  }

  @Override
  public PsiManager getManager() {
    PsiElement parent = getParent();
    if (parent == null && getNode() instanceof TreeElement) return ((TreeElement)getNode()).getManager();
    return parent == null ? null : parent.getManager();
  }

  @Override
  public boolean isValid() {
    PsiElement parent = getParent();
    return parent != null && parent.isValid();
  }

  @Nullable
  public String getName() {
    return null;
  }

  @Nullable
  public ItemPresentation getPresentation() {
    return null;
  }

  public void navigate(boolean requestFocus) {
  }

  public boolean canNavigate() {
    return false;
  }

  public boolean canNavigateToSource() {
    return false;
  }
}
