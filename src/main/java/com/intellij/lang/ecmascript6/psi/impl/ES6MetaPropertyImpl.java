/*
 * Models a meta property expression such as new.target or import.meta. Visitors get a JS-specific
 * callback when possible. The kind comes from joining the texts of the first and last child with a
 * dot and matching that string.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.lang.ecmascript6.psi.Es6MetaProperty;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.impl.JSExpressionImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class ES6MetaPropertyImpl extends JSExpressionImpl implements Es6MetaProperty {
  public ES6MetaPropertyImpl(IElementType type) {
    super(type);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof JSElementVisitor) {
      ((JSElementVisitor)visitor).visitES6MetaProperty(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Override
  public Kind getKind() {
    // For example, first and last children new and target give "new.target" and so NewTarget. Any
    // other pair falls through to Unknown after the switch.
    switch (getMetaName()) {
      case "new.target": return Kind.NewTarget;
      case "import.meta": return Kind.ImportMeta;
    }

    return Kind.Unknown;
  }

  @NotNull
  private String getMetaName() {
    return getFirstChild().getText() + "." + getLastChild().getText();
  }

  @Override
  public PsiElement getNameIdentifier() {
    return getLastChild();
  }
}
