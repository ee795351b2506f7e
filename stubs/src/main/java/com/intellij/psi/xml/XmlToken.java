// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.xml;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public interface XmlToken extends XmlElement {
  @NotNull
  IElementType getTokenType();
}
