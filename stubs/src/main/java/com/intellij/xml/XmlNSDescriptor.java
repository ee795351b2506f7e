// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.xml;

import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XmlNSDescriptor {
  @Nullable
  XmlElementDescriptor getElementDescriptor(@NotNull XmlTag tag);

  XmlElementDescriptor @NotNull [] getRootElementsDescriptors(@Nullable XmlDocument document);

  default XmlElementDescriptor @NotNull [] getAllElementsDescriptors(@Nullable XmlDocument document) {
    return getRootElementsDescriptors(document);
  }

  @Nullable
  XmlFile getDescriptorFile();

  PsiElement getDeclaration();

  String getName(PsiElement context);

  String getName();

  void init(PsiElement element);
}
