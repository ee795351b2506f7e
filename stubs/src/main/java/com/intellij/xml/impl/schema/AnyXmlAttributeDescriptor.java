// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml.impl.schema;

import com.intellij.psi.PsiElement;
import com.intellij.xml.XmlAttributeDescriptor;
import org.jetbrains.annotations.Nullable;

/**
 * Describes an attribute of any name and any value.
 */
public class AnyXmlAttributeDescriptor implements XmlAttributeDescriptor {
  private final String myAttributeName;

  public AnyXmlAttributeDescriptor(String attributeName) {
    myAttributeName = attributeName;
  }

  @Override
  public PsiElement getDeclaration() {
    return null;
  }

  @Override
  public String getName(PsiElement context) {
    return myAttributeName;
  }

  @Override
  public String getName() {
    return myAttributeName;
  }

  @Override
  public void init(PsiElement element) {
  }

  @Override
  public boolean isRequired() {
    return false;
  }

  @Override
  public boolean isFixed() {
    return false;
  }

  @Override
  public boolean hasIdType() {
    return false;
  }

  @Override
  public boolean hasIdRefType() {
    return false;
  }

  @Nullable
  @Override
  public String getDefaultValue() {
    return null;
  }

  @Override
  public boolean isEnumerated() {
    return false;
  }

  @Nullable
  @Override
  public String[] getEnumeratedValues() {
    return null;
  }
}
