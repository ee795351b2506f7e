// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlElement;
import com.intellij.xml.XmlAttributeDescriptor;
import org.jetbrains.annotations.Nullable;

public abstract class BasicXmlAttributeDescriptor implements XmlAttributeDescriptor {
  @Override
  public String getName(PsiElement context) {
    return getName();
  }

  public Object[] getDependencies() {
    return new Object[0];
  }

  @Nullable
  protected PsiElement getEnumeratedValueDeclaration(XmlElement xmlElement, String value) {
    String[] values = getEnumeratedValues();
    if (values == null) return xmlElement;
    for (String each : values) {
      if (each.equals(value)) return xmlElement;
    }
    return null;
  }
}
