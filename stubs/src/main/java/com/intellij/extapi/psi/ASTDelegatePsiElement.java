// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.extapi.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.PsiElementBase;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * An element that is made for a tree node and reads everything from it.
 */
public abstract class ASTDelegatePsiElement extends PsiElementBase {
  @Override
  public abstract ASTNode getNode();

  @Override
  public PsiElement getParent() {
    ASTNode parent = getNode().getTreeParent();
    return parent == null ? null : parent.getPsi();
  }

  @Override
  public PsiFile getContainingFile() {
    return SharedImplUtil.getContainingFile(getNode());
  }

  @Override
  @NotNull
  public Language getLanguage() {
    return getNode().getElementType().getLanguage();
  }

  @Override
  public boolean isValid() {
    return getContainingFile() != null;
  }

  /** The elements of the composite children; tokens are left out. */
  @Override
  @NotNull
  public PsiElement[] getChildren() {
    List<PsiElement> result = new ArrayList<>();
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child instanceof CompositeElement) result.add(child.getPsi());
    }
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  @Nullable
  protected PsiElement findChildByType(@NotNull IElementType type) {
    ASTNode node = getNode().findChildByType(type);
    return node == null ? null : node.getPsi();
  }

  @Nullable
  protected PsiElement findChildByType(@NotNull TokenSet types) {
    ASTNode node = getNode().findChildByType(types);
    return node == null ? null : node.getPsi();
  }

  @NotNull
  protected PsiElement findNotNullChildByType(@NotNull IElementType type) {
    PsiElement child = findChildByType(type);
    if (child == null) throw new IllegalStateException("No child of type " + type + " in " + this);
    return child;
  }

  @Nullable
  protected <T extends PsiElement> T findChildByClass(@NotNull Class<T> aClass) {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  @NotNull
  protected <T extends PsiElement> T[] findChildrenByClass(@NotNull Class<T> aClass) {
    List<T> result = new ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) result.add(aClass.cast(child));
    }
    @SuppressWarnings("unchecked") T[] array = (T[])Array.newInstance(aClass, result.size());
    return result.toArray(array);
  }

  @NotNull
  protected <T extends PsiElement> List<T> findChildrenByType(@NotNull IElementType elementType) {
    List<T> result = new ArrayList<>();
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == elementType) {
        @SuppressWarnings("unchecked") T psi = (T)child.getPsi();
        result.add(psi);
      }
    }
    return result;
  }

  @NotNull
  protected <T extends PsiElement> T[] findChildrenByType(@NotNull IElementType elementType, @NotNull Class<T> arrayClass) {
    List<T> result = new ArrayList<>();
    for (ASTNode child = getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == elementType && arrayClass.isInstance(child.getPsi())) result.add(arrayClass.cast(child.getPsi()));
    }
    @SuppressWarnings("unchecked") T[] array = (T[])Array.newInstance(arrayClass, result.size());
    return result.toArray(array);
  }

  /** Called after the node's subtree has changed; elements drop what they cached from it here. */
  public void subtreeChanged() {
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + getNode().getElementType() + ")";
  }
}
