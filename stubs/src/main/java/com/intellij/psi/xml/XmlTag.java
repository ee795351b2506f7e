// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.xml;

import com.intellij.psi.PsiNamedElement;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XmlTag extends XmlElement, PsiNamedElement, XmlTagChild {
  XmlTag[] EMPTY = new XmlTag[0];

  @NotNull
  @NonNls
  @Override
  String getName();

  @NotNull
  String getNamespace();

  @NotNull
  String getLocalName();

  @NotNull
  String getNamespacePrefix();

  @Nullable
  XmlElementDescriptor getDescriptor();

  @Nullable
  XmlNSDescriptor getNSDescriptor(String namespace, boolean strict);

  XmlAttribute @NotNull [] getAttributes();

  @Nullable
  XmlAttribute getAttribute(@NonNls String name);

  @Nullable
  String getAttributeValue(@NonNls String name);

  @Nullable
  XmlAttribute setAttribute(@NonNls String name, String value);

  XmlTag @NotNull [] getSubTags();

  XmlTag @NotNull [] findSubTags(@NonNls String qname);

  XmlTag @NotNull [] findSubTags(@NonNls String localName, @Nullable String namespace);

  @Nullable
  String getNamespaceByPrefix(@NonNls String prefix);

  @NotNull
  XmlTagValue getValue();

  XmlTag createChildTag(@NonNls String localName, @Nullable String namespace, @Nullable String bodyText, boolean enforceNamespacesDeep);

  XmlTag addSubTag(XmlTag subTag, boolean first);

  boolean isEmpty();
}
