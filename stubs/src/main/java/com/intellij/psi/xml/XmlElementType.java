// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.xml;

import com.intellij.lang.xml.XMLLanguage;
import com.intellij.psi.tree.IElementType;

public interface XmlElementType extends XmlTokenType {
  IElementType XML_DOCUMENT = new IElementType("XML_DOCUMENT", XMLLanguage.INSTANCE);
  IElementType XML_TAG = new IElementType("XML_TAG", XMLLanguage.INSTANCE);
  IElementType XML_ATTRIBUTE = new IElementType("XML_ATTRIBUTE", XMLLanguage.INSTANCE);
  IElementType XML_ATTRIBUTE_VALUE = new IElementType("XML_ATTRIBUTE_VALUE", XMLLanguage.INSTANCE);
  IElementType XML_TEXT = new IElementType("XML_TEXT", XMLLanguage.INSTANCE);
  IElementType XML_COMMENT = new IElementType("XML_COMMENT", XMLLanguage.INSTANCE);
}
