// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface XmlAttributeDescriptor {
  XmlAttributeDescriptor[] EMPTY = new XmlAttributeDescriptor[0];

  boolean isRequired();

  boolean isFixed();

  boolean hasIdType();

  boolean hasIdRefType();

  @Nullable
  String getDefaultValue();

  boolean isEnumerated();

  @Nullable
  String[] getEnumeratedValues();

  PsiElement getDeclaration();

  String getName(PsiElement context);

  String getName();

  void init(PsiElement element);
}
