/*
 * XML literal expression that chooses its element descriptor by language: ECMA_SCRIPT_L4 literals
 * use the lenient ActionScript descriptor, and other languages use the parent's computation.
 */
package com.intellij.lang.javascript.psi.e4x.impl;

import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.xml.XmlElementDescriptor;

import org.jetbrains.annotations.Nullable;

public class ES4XXmlLiteralExpressionImpl extends JSXmlLiteralExpressionImpl {
  public ES4XXmlLiteralExpressionImpl() {
    super(JSElementTypes.XML_LITERAL_EXPRESSION);
  }

  @Nullable
  protected XmlElementDescriptor computeElementDescriptor() {
    // The language is compared by reference against the loader's constant.
    if (getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4) {
      return ActionScriptXmlElementDescriptor.INSTANCE;
    }
    return super.computeElementDescriptor();
  }
}
