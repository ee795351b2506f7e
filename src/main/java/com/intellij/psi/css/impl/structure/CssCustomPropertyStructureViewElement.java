package com.intellij.psi.css.impl.structure;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssCustomMixin;
import com.intellij.psi.css.CssDeclaration;

import icons.CssIcons;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * A custom property ("--name: value") or custom property block in the structure view; it has no
 * children and sorts before the rulesets.
 */
public class CssCustomPropertyStructureViewElement extends CssStructureViewElement {
  public CssCustomPropertyStructureViewElement(@NotNull PsiElement element) {
    super(element, element, CssIcons.Property, getName(element));
  }

  @NotNull
  private static String getName(@NotNull PsiElement element) {
    if (element instanceof CssDeclaration) return ((CssDeclaration)element).getPropertyName();
    if (element instanceof CssCustomMixin) return ((CssCustomMixin)element).getName();
    // Any other element shows its whole text.
    return element.getText();
  }

  @NotNull
  @Override
  public Collection<StructureViewTreeElement> getChildrenBase() {
    return Collections.emptyList();
  }

  @Override
  public String getPresentableText() {
    PsiElement element = getElement();
    // An invalidated element cannot be asked for its name, so the base presentation is used.
    return element != null && element.isValid() ? getName(element) : super.getPresentableText();
  }

  @Override
  public boolean isAlwaysLeaf() {
    return true;
  }

  @Override
  public int getMemberKindWeight() {
    // Lower weights sort first in CssMemberKindSorter, so 10 puts these nodes ahead of any with a
    // higher weight.
    return 10;
  }
}
