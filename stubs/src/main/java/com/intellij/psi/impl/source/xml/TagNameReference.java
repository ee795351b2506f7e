// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.IncorrectOperationException;
import com.intellij.xml.XmlElementDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The reference of a tag's name (in its start or end tag) to the declaration of the tag.
 */
public class TagNameReference implements PsiReference {
  protected final boolean myStartTagFlag;
  private final ASTNode myNameElement;

  public TagNameReference(ASTNode nameElement, boolean startTagFlag) {
    myStartTagFlag = startTagFlag;
    myNameElement = nameElement;
  }

  @NotNull
  @Override
  public PsiElement getElement() {
    PsiElement element = myNameElement.getPsi();
    PsiElement parent = element.getParent();
    return parent instanceof XmlTag ? parent : element;
  }

  public boolean isStartTagFlag() {
    return myStartTagFlag;
  }

  @Nullable
  protected XmlTag getTagElement() {
    PsiElement element = getElement();
    return element instanceof XmlTag ? (XmlTag)element : null;
  }

  @NotNull
  @Override
  public TextRange getRangeInElement() {
    int start = myNameElement.getStartOffset() - getElement().getNode().getStartOffset();
    String name = myNameElement.getText();
    int prefixIndex = getPrefixIndex(name);
    return new TextRange(start + prefixIndex + 1, start + name.length());
  }

  protected int getPrefixIndex(@NotNull String name) {
    return name.indexOf(':');
  }

  /**
   * This gives only the descriptor's declaration; the real reference resolves to the tag itself
   * when the descriptor accepts any element, which this stub does not check.
   */
  @Nullable
  @Override
  public PsiElement resolve() {
    XmlTag tag = getTagElement();
    XmlElementDescriptor descriptor = tag == null ? null : tag.getDescriptor();
    return descriptor == null ? null : descriptor.getDeclaration();
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    return getRangeInElement().substring(getElement().getText());
  }

  @Override
  public PsiElement handleElementRename(@NotNull String newElementName) throws IncorrectOperationException {
    XmlTag tag = getTagElement();
    if (tag == null) return null;
    String prefix = tag.getNamespacePrefix();
    return tag.setName(prependNamespacePrefix(newElementName, prefix));
  }

  protected String prependNamespacePrefix(String newElementName, String namespacePrefix) {
    return namespacePrefix.isEmpty() ? newElementName : namespacePrefix + ":" + newElementName;
  }

  /**
   * The argument is ignored and nothing is renamed; the real reference renames the tag after the
   * element it is bound to when it can find that element's name.
   */
  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    return getElement();
  }

  @Override
  public boolean isReferenceTo(@NotNull PsiElement element) {
    return getElement().getManager().areElementsEquivalent(element, resolve());
  }

  @Override
  public boolean isSoft() {
    return false;
  }
}
