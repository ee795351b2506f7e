// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.xml;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;

public interface XmlElement extends PsiElement {
  XmlElement[] EMPTY_ARRAY = new XmlElement[0];
  Key<XmlElement> INCLUDING_ELEMENT = Key.create("INCLUDING_ELEMENT");
}
