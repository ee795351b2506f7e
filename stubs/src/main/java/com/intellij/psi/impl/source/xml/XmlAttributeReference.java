// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.util.IncorrectOperationException;
import com.intellij.xml.XmlAttributeDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The reference of an attribute's name to the declaration of the attribute.
 */
public class XmlAttributeReference implements PsiReference {
  private final XmlAttribute myAttribute;

  public XmlAttributeReference(@NotNull XmlAttribute attribute) {
    myAttribute = attribute;
  }

  @NotNull
  @Override
  public XmlAttribute getElement() {
    return myAttribute;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    String name = myAttribute.getName();
    return new TextRange(name.indexOf(':') + 1, name.length());
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    XmlAttributeDescriptor descriptor = myAttribute.getDescriptor();
    return descriptor == null ? null : descriptor.getDeclaration();
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    return myAttribute.getName();
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    return myAttribute.setName(newElementName);
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return myAttribute;
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    return myAttribute.getManager().areElementsEquivalent(element, resolve());
  }

  @Override
  public boolean isSoft() {
    return false;
  }
}
