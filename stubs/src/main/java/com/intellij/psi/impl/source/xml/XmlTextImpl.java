// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlText;
import org.jetbrains.annotations.NotNull;

public class XmlTextImpl extends XmlElementImpl implements XmlText {
  public XmlTextImpl() {
    super(XmlElementType.XML_TEXT);
  }

  @NotNull
  @Override
  public String getValue() {
    return getText();
  }

  @Override
  public void setValue(@NotNull String s) {
    // Unlike the host, which always sets the text, this changes nothing unless there is exactly
    // one leaf child.
    if (getFirstChildNode() instanceof LeafElement && getFirstChildNode() == getLastChildNode()) {
      ((LeafElement)getFirstChildNode()).replaceWithText(s);
    }
  }
}
