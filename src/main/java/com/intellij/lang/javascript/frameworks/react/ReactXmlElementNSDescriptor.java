/*
 * Supplies the XML namespace descriptor used for React tags, so that each tag, whatever its name,
 * is described by a ReactXmlElementDescriptor carrying this descriptor's parent descriptor and
 * strict flag. Root-element suggestions come from the JS elements found by
 * TypeScriptReactTagUtil.getAllTags for the context. The parent's root elements are merged in only
 * in non-strict mode with a parent present. The descriptor file is the HTML5 schema looked up from
 * the context's containing file, and declaration, names and init carry no data.
 */
package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.javascript.frameworks.react.tsx.TypeScriptReactTagUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.xml.Html5SchemaProvider;
import com.intellij.xml.XmlElementDescriptor;
import com.intellij.xml.XmlNSDescriptor;
import com.intellij.xml.util.XmlUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReactXmlElementNSDescriptor implements XmlNSDescriptor {
  /**
   * Turns each JS element found for the context into a tag descriptor; it reads the parent and
   * strict fields when called, so it sees the values the constructor set. A nameless element trips
   * the assertion when assertions are enabled.
   */
  private final Function<JSElement, XmlElementDescriptor> ELEMENT_DESCRIPTOR_MAPPER = new Function<JSElement, XmlElementDescriptor>() {
    @Override
    public XmlElementDescriptor fun(JSElement jsElement) {
      String name = jsElement.getName();
      assert name != null;
      return new ReactXmlElementDescriptor(name, jsElement, myParentDescriptor, myIsStrict);
    }
  };

  @Nullable private final XmlNSDescriptor myParentDescriptor;
  @NotNull private final PsiElement myContext;
  private final boolean myIsStrict;
  private final boolean myInNamespace;


  ReactXmlElementNSDescriptor(@Nullable XmlNSDescriptor parentDescriptor, @NotNull PsiElement context, boolean inNamespace, boolean strict) {
    myParentDescriptor = parentDescriptor;
    myContext = context;
    myIsStrict = strict;
    myInNamespace = inNamespace;
  }

  @Nullable
  @Override
  public XmlElementDescriptor getElementDescriptor(@NotNull XmlTag xmlTag) {
    // Every tag gets a React descriptor under its name as written, whether or not that name
    // matches any known component.
    return new ReactXmlElementDescriptor(xmlTag.getName(), xmlTag, myParentDescriptor, myIsStrict);
  }

  @NotNull
  @Override
  public XmlElementDescriptor[] getRootElementsDescriptors(@Nullable XmlDocument xmlDocument) {
    // Tags inside a namespace get no root-element suggestions at all.
    if (myInNamespace) return XmlElementDescriptor.EMPTY_ARRAY;
    final XmlElementDescriptor[] topLevelElementDescriptors = ContainerUtil.map2Array(TypeScriptReactTagUtil.getAllTags(myContext),
                                                                        XmlElementDescriptor.class, ELEMENT_DESCRIPTOR_MAPPER);
    // Strict mode or no parent yields only the React tags; otherwise, for example, three component
    // tags plus the parent's HTML roots are merged with the React tags first.
    if (myIsStrict || myParentDescriptor == null) return topLevelElementDescriptors;
    XmlElementDescriptor[] htmlDescriptors = myParentDescriptor.getRootElementsDescriptors(xmlDocument);
    return ArrayUtil.mergeArrays(topLevelElementDescriptors, htmlDescriptors);
  }

  @Nullable
  @Override
  public XmlFile getDescriptorFile() {
    // Resolves the HTML5 schema location relative to the file holding the context element.
    return XmlUtil.findXmlFile(myContext.getContainingFile(), Html5SchemaProvider.getHtml5SchemaLocation());
  }

  @Override
  public PsiElement getDeclaration() {
    return null;
  }

  @Override
  public String getName(PsiElement context) {
    return null;
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public void init(PsiElement element) {

  }
}
