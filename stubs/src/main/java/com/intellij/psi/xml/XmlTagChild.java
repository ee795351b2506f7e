// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.xml;

public interface XmlTagChild extends XmlElement {
  XmlTagChild[] EMPTY_ARRAY = new XmlTagChild[0];
}
