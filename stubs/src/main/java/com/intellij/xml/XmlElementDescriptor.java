// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.Nullable;

public interface XmlElementDescriptor {
  XmlElementDescriptor[] EMPTY_ARRAY = new XmlElementDescriptor[0];

  int CONTENT_TYPE_UNKNOWN = -1;
  int CONTENT_TYPE_EMPTY = 0;
  int CONTENT_TYPE_ANY = 1;
  int CONTENT_TYPE_CHILDREN = 2;
  int CONTENT_TYPE_MIXED = 3;

  String getQualifiedName();

  String getDefaultName();

  XmlElementDescriptor[] getElementsDescriptors(XmlTag context);

  @Nullable
  XmlElementDescriptor getElementDescriptor(XmlTag childTag, XmlTag contextTag);

  XmlAttributeDescriptor[] getAttributesDescriptors(@Nullable XmlTag context);

  @Nullable
  XmlAttributeDescriptor getAttributeDescriptor(String attributeName, @Nullable XmlTag context);

  @Nullable
  XmlAttributeDescriptor getAttributeDescriptor(XmlAttribute attribute);

  @Nullable
  XmlNSDescriptor getNSDescriptor();

  @Nullable
  XmlElementsGroup getTopGroup();

  int getContentType();

  @Nullable
  String getDefaultValue();

  PsiElement getDeclaration();

  String getName(PsiElement context);

  String getName();

  void init(PsiElement element);
}
