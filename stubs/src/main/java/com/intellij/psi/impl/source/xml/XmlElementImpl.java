// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.impl.source.tree.CompositePsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlElement;
import org.jetbrains.annotations.NotNull;

public abstract class XmlElementImpl extends CompositePsiElement implements XmlElement {
  protected XmlElementImpl(@NotNull IElementType type) {
    super(type);
  }
}
