/*
 * Gives the name and the value text of one declaration inside an @value rule, reading them from
 * its first identifier token and its value node among the direct children.
 */
package com.intellij.psi.css.impl;

import com.intellij.css.util.CssPsiUtil;
import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssValueDeclaration;
import com.intellij.psi.css.CssValueRule;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "name: text" of an @value rule.
 */
public class CssValueDeclarationImpl extends CssElementImpl implements CssValueDeclaration {
  CssValueDeclarationImpl() {
    super(CssElementTypes.CSS_VALUE_DECLARATION);
  }

  @Nullable
  @Override
  public String getName() {
    // The first identifier child is the name; the result is null when none was parsed.
    ASTNode name = findChildByType(CssElementTypes.CSS_IDENT);
    return name != null ? name.getText() : null;
  }

  /**
   * Renames by replacing the identifier token in place. Without an identifier nothing changes, and
   * this element is returned in both cases.
   */
  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    PsiElement token = getToken(CssElementTypes.CSS_IDENT);
    if (token != null) {
      CssPsiUtil.replaceToken(token, name);
    }
    return this;
  }

  @NotNull
  @Override
  public String getValueValueText() {
    ASTNode value = findChildByType(CssElementTypes.CSS_VALUE_VALUE);
    // The text is trimmed, so spaces after the colon are dropped; a missing value node gives an
    // empty string.
    return value != null ? value.getText().trim() : "";
  }

  @Override
  public ItemPresentation getPresentation() {
    return new CssNamedItemPresentation(this, CssValueRule.ICON);
  }
}
