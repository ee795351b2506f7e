/*
 * Holds the @import rules of a stylesheet and lists them for callers; CSS visitors receive it
 * through visitCssImportList.
 */
package com.intellij.psi.css.impl;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.css.CssImportList;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The @import rules at the top of a stylesheet.
 */
public class CssImportListImpl extends CssElementImpl implements CssImportList {
  CssImportListImpl() {
    super(CssElementTypes.CSS_IMPORT_LIST);
  }

  @NotNull
  @Override
  public List<CssImport> getImports() {
    // Direct CssImport children in document order; the list may be empty.
    return PsiTreeUtil.getChildrenOfTypeAsList(this, CssImport.class);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // CSS visitors get visitCssImportList; others get visitElement.
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssImportList(this);
    }
    else {
      visitor.visitElement(this);
    }
  }
}
