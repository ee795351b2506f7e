// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlNSDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XmlDocumentImpl extends XmlElementImpl implements XmlDocument {
  public XmlDocumentImpl() {
    super(XmlElementType.XML_DOCUMENT);
  }

  @Nullable
  @Override
  public XmlTag getRootTag() {
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof XmlTag) return (XmlTag)child;
    }
    return null;
  }

  /**
   * The HTML namespace descriptor that the file defines; no schema is read in the stand-in.
   */
  @Nullable
  public static XmlNSDescriptor getCachedHtmlNsDescriptor(@NotNull XmlFile descriptorFile) {
    return null;
  }
}
