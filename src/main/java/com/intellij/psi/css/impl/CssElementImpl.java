/*
 * Base for CSS composite tree nodes that are their own PSI elements. Subclasses get child lookups
 * by element type, which walk AST nodes, or by PSI class, which walk PSI siblings, plus a default
 * visitor dispatch that they override with specific callbacks.
 */
package com.intellij.psi.css.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssElement;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayFactory;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stylesheet tree node that is its own PSI element.
 */
public class CssElementImpl extends CompositePsiElement implements CssElement {
  /**
   * The element type is fixed at construction; each subclass passes its own constant.
   */
  protected CssElementImpl(@NotNull IElementType type) {
    super(type);
  }

  /**
   * The PSI of the children of the given type, in order.
   */
  @NotNull
  protected <T extends PsiElement> T[] getChildrenAsPsiElements(@NotNull IElementType type, @NotNull ArrayFactory<T> factory) {
    // Scans direct children only and matches the element type exactly.
    List<T> result = new ArrayList<>();
    for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() == type) {
        // Precondition: every child of this type must have PSI of type T, otherwise toArray fails
        // with ArrayStoreException.
        @SuppressWarnings("unchecked") T psi = (T)child.getPsi();
        result.add(psi);
      }
    }
    // The factory makes an array of exactly the match count; no matches gives an empty array.
    return result.toArray(factory.create(result.size()));
  }

  @Nullable
  protected PsiElement findPsiChildByType(@NotNull IElementType type) {
    // Takes the first direct child of the type; null if there is none.
    ASTNode child = findChildByType(type);
    return child != null ? child.getPsi() : null;
  }

  /**
   * The first child token of the given type.
   */
  @Nullable
  protected PsiElement getToken(@NotNull IElementType type) {
    return findPsiChildByType(type);
  }

  @Nullable
  protected <T extends PsiElement> T getChildOfType(@NotNull Class<T> aClass) {
    // Returns the first direct PSI child that is an instance of the class, subclasses included; it
    // never descends further.
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (aClass.isInstance(child)) return aClass.cast(child);
    }
    return null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // The default CSS callback is visitCssElement.
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssElement(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public String toString() {
    // Gives the simple class name followed by the element type in parentheses.
    return getClass().getSimpleName() + "(" + getElementType() + ")";
  }
}
