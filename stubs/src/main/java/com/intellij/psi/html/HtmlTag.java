// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.html;

import com.intellij.psi.xml.XmlTag;

public interface HtmlTag extends XmlTag {
  boolean isScriptTag();
}
