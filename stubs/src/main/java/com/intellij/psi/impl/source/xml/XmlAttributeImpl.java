// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.IncorrectOperationException;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.XmlElementDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XmlAttributeImpl extends XmlElementImpl implements XmlAttribute {
  public XmlAttributeImpl() {
    super(XmlElementType.XML_ATTRIBUTE);
  }

  @Nullable
  private ASTNode getNameNode() {
    return findChildByType(XmlTokenType.XML_NAME);
  }

  @NotNull
  @Override
  public String getName() {
    ASTNode name = getNameNode();
    return name == null ? "" : name.getText();
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    ASTNode nameNode = getNameNode();
    if (nameNode instanceof LeafElement) {
      ((LeafElement)nameNode).replaceWithText(name);
    }
    return this;
  }

  @NotNull
  @Override
  public String getLocalName() {
    String name = getName();
    return name.substring(name.indexOf(':') + 1);
  }

  @NotNull
  @Override
  public String getNamespacePrefix() {
    String name = getName();
    int index = name.indexOf(':');
    return index < 0 ? "" : name.substring(0, index);
  }

  @NotNull
  @Override
  public String getNamespace() {
    String prefix = getNamespacePrefix();
    if (prefix.isEmpty()) return "";
    XmlTag tag = getParent();
    String namespace = tag == null ? null : tag.getNamespaceByPrefix(prefix);
    return namespace == null ? "" : namespace;
  }

  @Override
  public XmlTag getParent() {
    PsiElement parent = super.getParent();
    return parent instanceof XmlTag ? (XmlTag)parent : null;
  }

  @Nullable
  @Override
  public XmlAttributeValue getValueElement() {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof XmlAttributeValue) return (XmlAttributeValue)child;
    }
    return null;
  }

  /**
   * The range of the value's text (without quotes) within the attribute; an empty range at the end when there is no value.
   */
  @NotNull
  @Override
  public TextRange getValueTextRange() {
    XmlAttributeValue value = getValueElement();
    if (value == null) return new TextRange(getTextLength(), getTextLength());
    return value.getValueTextRange().shiftRight(-getTextRange().getStartOffset());
  }

  @Nullable
  @Override
  public String getValue() {
    XmlAttributeValue value = getValueElement();
    return value == null ? null : value.getValue();
  }

  /**
   * The text goes in unchanged between double quotes, even if it holds quotes itself; the real
   * attribute builds its new value with the platform's element factory, which chooses or escapes
   * the quotes.
   */
  @Override
  public void setValue(@NotNull String value) {
    XmlAttributeValue valueElement = getValueElement();
    if (valueElement != null) {
      ASTNode token = valueElement.getNode().findChildByType(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN);
      if (token instanceof LeafElement) {
        ((LeafElement)token).replaceWithText(value);
        return;
      }
      removeChild(valueElement.getNode());
    }
    if (findChildByType(XmlTokenType.XML_EQ) == null) {
      rawAddChildren(new LeafPsiElement(XmlTokenType.XML_EQ, "="));
    }
    rawAddChildren((CompositeElement)createValue(value).getNode());
  }

  /**
   * A quoted value element holding the given text.
   */
  @NotNull
  protected XmlAttributeValue createValue(@NotNull String value) {
    XmlAttributeValueImpl result = new XmlAttributeValueImpl();
    result.rawAddChildren(new LeafPsiElement(XmlTokenType.XML_ATTRIBUTE_VALUE_START_DELIMITER, "\""));
    result.rawAddChildren(new LeafPsiElement(XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN, value));
    result.rawAddChildren(new LeafPsiElement(XmlTokenType.XML_ATTRIBUTE_VALUE_END_DELIMITER, "\""));
    return result;
  }

  /**
   * A new attribute with the given name and value, for the text {@code name="value"}.
   */
  @NotNull
  protected XmlAttribute createAttribute(@NotNull String text, String name) {
    XmlAttributeImpl result = new XmlAttributeImpl();
    result.rawAddChildren(new LeafPsiElement(XmlTokenType.XML_NAME, name));
    int index = text.indexOf('=');
    if (index >= 0) {
      String value = text.substring(index + 1).trim();
      if (value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
        value = value.substring(1, value.length() - 1);
      }
      result.setValue(value);
    }
    return result;
  }

  @Nullable
  @Override
  public XmlAttributeDescriptor getDescriptor() {
    XmlTag tag = getParent();
    XmlElementDescriptor descriptor = tag == null ? null : tag.getDescriptor();
    return descriptor == null ? null : descriptor.getAttributeDescriptor(this);
  }
}
