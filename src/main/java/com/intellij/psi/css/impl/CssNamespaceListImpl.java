/*
 * Gives the @namespace rules of a stylesheet as the direct CssNamespace children of this element,
 * and sends CSS visitors to visitNamespaceList while other visitors get the generic visitElement
 * call.
 */
package com.intellij.psi.css.impl;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssNamespace;
import com.intellij.psi.css.CssNamespaceList;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The @namespace rules of a stylesheet.
 */
public class CssNamespaceListImpl extends CssElementImpl implements CssNamespaceList {
  CssNamespaceListImpl() {
    super(CssElementTypes.CSS_NAMESPACE_LIST);
  }

  @NotNull
  @Override
  public CssNamespace[] getNamespaces() {
    CssNamespace[] namespaces = PsiTreeUtil.getChildrenOfType(this, CssNamespace.class);
    // getChildrenOfType yields null when there is no such child, so a list with no rules returns
    // the shared empty array instead.
    return namespaces != null ? namespaces : CssNamespace.EMPTY_ARRAY;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitNamespaceList(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
