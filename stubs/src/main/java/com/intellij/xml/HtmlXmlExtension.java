// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml;

import com.intellij.psi.PsiFile;
import com.intellij.xml.util.HtmlUtil;

public class HtmlXmlExtension extends XmlExtension {
  @Override
  public boolean isAvailable(PsiFile file) {
    return HtmlUtil.isHtmlFile(file);
  }
}
