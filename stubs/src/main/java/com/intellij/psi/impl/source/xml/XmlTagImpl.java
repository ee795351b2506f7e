// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlChildRole;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagChild;
import com.intellij.psi.xml.XmlTagValue;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.IncorrectOperationException;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A tag: {@code <name attributes>children</name>} or {@code <name attributes/>}.
 */
public class XmlTagImpl extends XmlElementImpl implements XmlTag {
  public XmlTagImpl(@NotNull IElementType type) {
    super(type);
  }

  @NotNull
  @Override
  public String getName() {
    ASTNode name = XmlChildRole.START_TAG_NAME_FINDER.findChild(this);
    return name == null ? "" : name.getText();
  }

  @Override
  public PsiElement setName(@NotNull String name) throws IncorrectOperationException {
    ASTNode startName = XmlChildRole.START_TAG_NAME_FINDER.findChild(this);
    if (startName instanceof LeafElement) {
      ((LeafElement)startName).replaceWithText(name);
    }
    ASTNode endStart = findChildByType(XmlTokenType.XML_END_TAG_START);
    if (endStart != null) {
      for (ASTNode child = endStart.getTreeNext(); child != null; child = child.getTreeNext()) {
        if ((child.getElementType() == XmlTokenType.XML_NAME || child.getElementType() == XmlTokenType.XML_TAG_NAME) &&
            child instanceof LeafElement) {
          ((LeafElement)child).replaceWithText(name);
          break;
        }
      }
    }
    return this;
  }

  @NotNull
  @Override
  public String getLocalName() {
    String name = getName();
    return name.substring(getPrefixIndex(name) + 1);
  }

  @NotNull
  @Override
  public String getNamespacePrefix() {
    return getNamespacePrefix(getName());
  }

  @NotNull
  protected String getNamespacePrefix(@NotNull String name) {
    int index = getPrefixIndex(name);
    return index < 0 ? "" : name.substring(0, index);
  }

  private static int getPrefixIndex(@NotNull String name) {
    return name.indexOf(':');
  }

  @NotNull
  @Override
  public String getNamespace() {
    String namespace = getNamespaceByPrefix(getNamespacePrefix());
    return namespace == null ? "" : namespace;
  }

  /**
   * The namespace declared for the prefix by this tag or one of its parents ({@code xmlns} or {@code xmlns:prefix}).
   */
  @Nullable
  @Override
  public String getNamespaceByPrefix(String prefix) {
    String attributeName = prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix;
    for (PsiElement element = this; element instanceof XmlTag; element = element.getParent()) {
      XmlTag tag = (XmlTag)element;
      String namespace = tag.getAttributeValue(attributeName);
      if (namespace != null) return namespace;
    }
    // Only xmlns attributes on this tag and its parent tags are read, so the predefined xml prefix
    // gives null here when it is not declared, whereas the IDE binds it to the XML namespace
    // without any declaration.
    return prefix == null || prefix.isEmpty() ? "" : null;
  }

  @Nullable
  @Override
  public XmlNSDescriptor getNSDescriptor(String namespace, boolean strict) {
    // Always null in this stub, so computeElementDescriptor and getDescriptor give null unless a
    // subclass overrides this method; the IDE finds the descriptor in the schema or DTD that the
    // namespace maps to.
    return null;
  }

  @Nullable
  @Override
  public XmlElementDescriptor getDescriptor() {
    return computeElementDescriptor();
  }

  @Nullable
  protected XmlElementDescriptor computeElementDescriptor() {
    XmlNSDescriptor nsDescriptor = getNSDescriptor(getNamespace(), false);
    return nsDescriptor == null ? null : nsDescriptor.getElementDescriptor(this);
  }

  @NotNull
  protected Collection<PsiReference> createPrefixReferences(@NotNull ASTNode startTagName, @NotNull String prefix,
                                                            @NotNull com.intellij.psi.impl.source.xml.TagNameReference tagRef) {
    // No references are made for the prefix here, whereas the IDE gives the start tag's namespace
    // prefix a reference that resolves to its xmlns declaration.
    return Collections.emptyList();
  }

  @Override
  public XmlAttribute @NotNull [] getAttributes() {
    List<XmlAttribute> result = new ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof XmlAttribute) result.add((XmlAttribute)child);
    }
    return result.toArray(XmlAttribute.EMPTY_ARRAY);
  }

  @Nullable
  @Override
  public XmlAttribute getAttribute(String name) {
    for (XmlAttribute attribute : getAttributes()) {
      if (attribute.getName().equals(name)) return attribute;
    }
    return null;
  }

  @Nullable
  @Override
  public String getAttributeValue(String name) {
    XmlAttribute attribute = getAttribute(name);
    return attribute == null ? null : attribute.getValue();
  }

  @Nullable
  @Override
  public XmlAttribute setAttribute(String name, String value) throws IncorrectOperationException {
    XmlAttribute attribute = getAttribute(name);
    if (value == null) {
      if (attribute != null) attribute.delete();
      return null;
    }
    if (attribute != null) {
      attribute.setValue(value);
      return attribute;
    }
    attribute = createAttribute(name, value);
    ASTNode anchor = XmlChildRole.START_TAG_NAME_FINDER.findChild(this);
    for (XmlAttribute existing : getAttributes()) {
      anchor = existing.getNode();
    }
    ASTNode before = anchor == null ? null : anchor.getTreeNext();
    addChild(new com.intellij.psi.impl.source.tree.LeafPsiElement(XmlTokenType.XML_WHITE_SPACE, " "), before);
    addChild(attribute.getNode(), before);
    return attribute;
  }

  @NotNull
  protected XmlAttribute createAttribute(@NotNull String qname, @NotNull String value) {
    XmlAttributeImpl attribute = new XmlAttributeImpl();
    attribute.rawAddChildren(new com.intellij.psi.impl.source.tree.LeafPsiElement(XmlTokenType.XML_NAME, qname));
    attribute.setValue(value);
    return attribute;
  }

  @Override
  public XmlTag @NotNull [] getSubTags() {
    List<XmlTag> result = new ArrayList<>();
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof XmlTag) result.add((XmlTag)child);
    }
    return result.toArray(XmlTag.EMPTY);
  }

  @Override
  public XmlTag @NotNull [] findSubTags(String qname) {
    List<XmlTag> result = new ArrayList<>();
    for (XmlTag subTag : getSubTags()) {
      if (subTag.getName().equals(qname)) result.add(subTag);
    }
    return result.toArray(XmlTag.EMPTY);
  }

  @Override
  public XmlTag @NotNull [] findSubTags(String localName, @Nullable String namespace) {
    List<XmlTag> result = new ArrayList<>();
    for (XmlTag subTag : getSubTags()) {
      if (subTag.getLocalName().equals(localName) && (namespace == null || namespace.equals(subTag.getNamespace()))) {
        result.add(subTag);
      }
    }
    return result.toArray(XmlTag.EMPTY);
  }

  @Override
  public boolean isEmpty() {
    return findChildByType(XmlTokenType.XML_TAG_END) == null;
  }

  /**
   * A new tag {@code <localName>bodyText</localName>} (or {@code <localName/>} without a body), not yet added to this one;
   * it takes this tag's prefix when it is in this tag's namespace.
   */
  @Override
  public XmlTag createChildTag(String localName, @Nullable String namespace, @Nullable String bodyText, boolean enforceNamespacesDeep) {
    // A namespace other than this tag's gets the bare local name, and enforceNamespacesDeep is
    // ignored; the IDE instead uses a prefix that is bound to that namespace in scope.
    String prefix = namespace != null && namespace.equals(getNamespace()) ? getNamespacePrefix() : "";
    String qname = prefix.isEmpty() ? localName : prefix + ":" + localName;
    XmlTagImpl tag = new XmlTagImpl(XmlElementType.XML_TAG);
    tag.addLeaf(XmlTokenType.XML_START_TAG_START, "<", null);
    tag.addLeaf(XmlTokenType.XML_NAME, qname, null);
    if (bodyText == null) {
      tag.addLeaf(XmlTokenType.XML_EMPTY_ELEMENT_END, "/>", null);
      return tag;
    }
    tag.addLeaf(XmlTokenType.XML_TAG_END, ">", null);
    // The body becomes one data-characters leaf even if it holds markup, while the IDE parses the
    // body text as XML, so any nested tags in it become real subtags there.
    if (!bodyText.isEmpty()) tag.addLeaf(XmlTokenType.XML_DATA_CHARACTERS, bodyText, null);
    tag.addLeaf(XmlTokenType.XML_END_TAG_START, "</", null);
    tag.addLeaf(XmlTokenType.XML_NAME, qname, null);
    tag.addLeaf(XmlTokenType.XML_TAG_END, ">", null);
    return tag;
  }

  /**
   * Adds the tag as the first or the last child of this one's content (an empty {@code <a/>} gets a closing tag).
   */
  @Override
  public XmlTag addSubTag(XmlTag subTag, boolean first) throws IncorrectOperationException {
    ASTNode tagEnd = findChildByType(XmlTokenType.XML_TAG_END);
    if (tagEnd == null) {
      ASTNode emptyEnd = findChildByType(XmlTokenType.XML_EMPTY_ELEMENT_END);
      if (emptyEnd != null) removeChild(emptyEnd);
      addLeaf(XmlTokenType.XML_TAG_END, ">", null);
      addLeaf(XmlTokenType.XML_END_TAG_START, "</", null);
      addLeaf(XmlTokenType.XML_NAME, getName(), null);
      addLeaf(XmlTokenType.XML_TAG_END, ">", null);
      tagEnd = findChildByType(XmlTokenType.XML_TAG_END);
    }
    ASTNode anchor = first ? tagEnd.getTreeNext() : findChildByType(XmlTokenType.XML_END_TAG_START);
    addChild(subTag.getNode(), anchor);
    return subTag;
  }

  @NotNull
  @Override
  public XmlTagValue getValue() {
    List<XmlTagChild> children = new ArrayList<>();
    ASTNode tagEnd = findChildByType(XmlTokenType.XML_TAG_END);
    if (tagEnd != null) {
      for (ASTNode child = tagEnd.getTreeNext(); child != null; child = child.getTreeNext()) {
        if (child.getElementType() == XmlTokenType.XML_END_TAG_START) break;
        if (child.getPsi() instanceof XmlTagChild) children.add((XmlTagChild)child.getPsi());
      }
    }
    int start = tagEnd == null ? getTextRange().getEndOffset() : tagEnd.getTextRange().getEndOffset();
    ASTNode endTagStart = findChildByType(XmlTokenType.XML_END_TAG_START);
    int end = endTagStart == null ? start : endTagStart.getTextRange().getStartOffset();
    return new XmlTagValue() {
      @Override
      public XmlTagChild @NotNull [] getChildren() {
        return children.toArray(XmlTagChild.EMPTY_ARRAY);
      }

      @NotNull
      @Override
      public String getText() {
        StringBuilder builder = new StringBuilder();
        for (XmlTagChild child : children) builder.append(child.getText());
        return builder.toString();
      }

      @NotNull
      @Override
      public TextRange getTextRange() {
        return new TextRange(start, end);
      }

    };
  }
}
