// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.xml;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiNamedElement;
import com.intellij.xml.XmlAttributeDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XmlAttribute extends XmlElement, PsiNamedElement {
  XmlAttribute[] EMPTY_ARRAY = new XmlAttribute[0];

  @NotNull
  @Override
  String getName();

  @NotNull
  String getLocalName();

  @NotNull
  String getNamespace();

  @NotNull
  String getNamespacePrefix();

  XmlTag getParent();

  @Nullable
  String getValue();

  @Nullable
  XmlAttributeValue getValueElement();

  @NotNull
  TextRange getValueTextRange();

  void setValue(@NotNull String value);

  @Nullable
  XmlAttributeDescriptor getDescriptor();
}
