// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.xml;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public interface XmlFile extends PsiFile, XmlElement {
  @Nullable
  XmlDocument getDocument();

  @Nullable
  default XmlTag getRootTag() {
    XmlDocument document = getDocument();
    return document == null ? null : document.getRootTag();
  }
}
