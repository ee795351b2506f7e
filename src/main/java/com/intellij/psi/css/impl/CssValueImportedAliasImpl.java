/*
 * Finds the name under which one imported @value item is known: the last identifier among its
 * children that is not the word as. Renaming replaces that same token.
 */
package com.intellij.psi.css.impl;

import com.intellij.css.util.CssPsiUtil;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssValueImportedAlias;
import com.intellij.psi.css.CssValueRule;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "a" or "a as b" of an @value import; the name it is known by is the one after "as".
 */
public class CssValueImportedAliasImpl extends CssElementImpl implements CssValueImportedAlias {
  CssValueImportedAliasImpl() {
    super(CssElementTypes.CSS_VALUE_IMPORTED_ALIAS);
  }

  /**
   * Scans every direct child and keeps the last identifier other than as. For a as b the
   * candidates are a and b, so b is chosen; for a plain a, a is chosen. The result is null when no
   * such identifier exists.
   */
  @Nullable
  private PsiElement getNameElement() {
    ASTNode last = null;
    for (ASTNode child = getFirstChildNode(); child != null; child = child.getTreeNext()) {
      // The comparison with as is case-sensitive, so a token AS counts as a name.
      if (child.getElementType() == CssElementTypes.CSS_IDENT && !"as".equals(child.getText())) {
        last = child;
      }
    }
    return last != null ? last.getPsi() : null;
  }

  @Nullable
  @Override
  public String getName() {
    PsiElement name = getNameElement();
    return name != null ? name.getText() : null;
  }

  /**
   * getName and setName both go through getNameElement. A rename therefore changes the identifier
   * after as and leaves the first identifier untouched.
   */
  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    PsiElement token = getNameElement();
    if (token != null) {
      CssPsiUtil.replaceToken(token, name);
    }
    return this;
  }

  @Override
  public ItemPresentation getPresentation() {
    return new CssNamedItemPresentation(this, CssValueRule.ICON);
  }
}
