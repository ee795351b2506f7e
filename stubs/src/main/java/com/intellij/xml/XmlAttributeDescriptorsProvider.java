// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml;

import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.Nullable;

public interface XmlAttributeDescriptorsProvider {
  XmlAttributeDescriptor[] getAttributeDescriptors(XmlTag context);

  @Nullable
  XmlAttributeDescriptor getAttributeDescriptor(String attributeName, XmlTag context);
}
