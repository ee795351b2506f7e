/*
 * XML attribute value inside script code, with its language taken from the detected dialect. When
 * the value starts with embedded script content, it offers no references; otherwise it uses the
 * normal XML attribute value references.
 */
package com.intellij.lang.javascript.psi.e4x.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.xml.XmlAttributeValueImpl;

import org.jetbrains.annotations.NotNull;

public class JSXmlAttributeValueImpl extends XmlAttributeValueImpl {
  @NotNull
  public Language getLanguage() {
    return DialectDetector.calculateJSLanguage(this);
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    // An embedded expression as the first child means the value is code, so XML references are not
    // offered.
    if (getFirstChild() instanceof JSEmbeddedContent) return PsiReference.EMPTY_ARRAY;
    return super.getReferences();
  }
}
