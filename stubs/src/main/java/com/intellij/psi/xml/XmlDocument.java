// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.xml;

import org.jetbrains.annotations.Nullable;

public interface XmlDocument extends XmlElement {
  @Nullable
  XmlTag getRootTag();
}
