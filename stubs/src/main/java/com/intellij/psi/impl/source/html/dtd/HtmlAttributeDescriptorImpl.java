// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.impl.source.html.dtd;

import com.intellij.psi.PsiElement;
import com.intellij.xml.XmlAttributeDescriptor;
import com.intellij.xml.impl.BasicXmlAttributeDescriptor;
import org.jetbrains.annotations.Nullable;

/**
 * An HTML view of another attribute descriptor: enumerated values may be compared ignoring case.
 */
public class HtmlAttributeDescriptorImpl extends BasicXmlAttributeDescriptor {
  private final XmlAttributeDescriptor myDelegate;
  /**
   * Stored but read by no method of this stub, so no comparison here ignores case; the public
   * class uses this flag to match enumerated attribute values without regard to case when it is
   * false.
   */
  private final boolean myCaseSensitive;

  public HtmlAttributeDescriptorImpl(XmlAttributeDescriptor delegate, boolean caseSensitive) {
    myDelegate = delegate;
    myCaseSensitive = caseSensitive;
  }

  @Override
  public boolean isRequired() {
    return myDelegate.isRequired();
  }

  @Override
  public boolean isFixed() {
    return myDelegate.isFixed();
  }

  @Override
  public boolean hasIdType() {
    return myDelegate.hasIdType();
  }

  @Override
  public boolean hasIdRefType() {
    return myDelegate.hasIdRefType();
  }

  @Nullable
  @Override
  public String getDefaultValue() {
    return myDelegate.getDefaultValue();
  }

  @Override
  public boolean isEnumerated() {
    return myDelegate.isEnumerated();
  }

  @Nullable
  @Override
  public String[] getEnumeratedValues() {
    return myDelegate.getEnumeratedValues();
  }

  @Override
  public PsiElement getDeclaration() {
    return myDelegate.getDeclaration();
  }

  @Override
  public String getName(PsiElement context) {
    return myDelegate.getName(context);
  }

  @Override
  public String getName() {
    return myDelegate.getName();
  }

  @Override
  public void init(PsiElement element) {
    myDelegate.init(element);
  }
}
