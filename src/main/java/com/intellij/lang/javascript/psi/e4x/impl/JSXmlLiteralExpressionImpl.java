/*
 * Adapts an XML tag node so it can stand as a JavaScript literal expression inside E4X code.
 * JavaScript visitors see it as a literal, and replacement goes through the JavaScript tree
 * helpers instead of the XML ones. Its language is worked out from its surrounding JavaScript
 * dialect. Value-style queries such as string value, property name, significant value and indexing
 * data all return null, and the expression kind is fixed as XML. Namespace lookup offers no
 * descriptor, and an unprefixed name maps to a fixed HTML namespace.
 */
package com.intellij.lang.javascript.psi.e4x.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.impl.source.xml.XmlTagImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.intellij.xml.XmlNSDescriptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSXmlLiteralExpressionImpl extends XmlTagImpl implements JSXmlLiteralExpression {
  public JSXmlLiteralExpressionImpl(IElementType elementType) {
    super(elementType);
  }

  /**
   * Returns null for every namespace whatever the strict flag, so no namespace descriptor is ever
   * supplied for names inside the literal.
   */
  @Override
  public XmlNSDescriptor getNSDescriptor(String namespace, boolean strict) {
    return null;
  }

  @Override
  @Nullable
  public String getStringValue() {
    // An XML literal carries no string value, so callers that read literals as strings get null
    // here.
    return null;
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // JavaScript visitors are sent to visitJSLiteralExpression so the tag is handled like any
    // other literal; any other visitor gets the XML tag's own dispatch from the superclass.
    if (visitor instanceof JSElementVisitor) ((JSElementVisitor)visitor).visitJSLiteralExpression(this);
    else super.accept(visitor);
  }

  @Override
  @Nullable
  public String getValueAsPropertyName() {
    return null;
  }

  @Override
  public PsiElement replace(@NotNull PsiElement replaceWith) throws IncorrectOperationException {
    // Delegates to the JavaScript element helper so the node is swapped within its JavaScript
    // parent.
    return JSElementImpl.replaceInParent(this, replaceWith);
  }

  @Override
  public JSExpression replace(JSExpression expr) {
    // Typed overload for swapping one JavaScript expression for another through JSChangeUtil.
    return JSChangeUtil.replaceExpression(this, expr);
  }

  @Override
  @Nullable
  public JSElementIndexingData getIndexingData() {
    return null;
  }

  @Override
  @Nullable
  public String getSignificantValue() {
    return null;
  }

  @NotNull
  @Override
  public Language getLanguage() {
    // The language comes from the element's context through DialectDetector rather than from the
    // XML tag type, so the literal reports the dialect of the code it sits in.
    return DialectDetector.calculateJSLanguage(this);
  }

  @NotNull
  @Override
  public String getNamespaceByPrefix(final String prefix) {
    final String namespace;

    // StringUtil.isEmpty treats null and "" alike, so both give the fixed HTML namespace; a prefix
    // such as "x" falls back to the tag's normal prefix lookup.
    if (StringUtil.isEmpty(prefix)) {
      namespace = "http://www.w3.org/1999/html";
    }
    else {
      namespace = super.getNamespaceByPrefix(prefix);
    }
    return namespace;
  }

  @NotNull
  @Override
  public JSLiteralExpressionKind getExpressionKind(final boolean compute) {
    // Always XML, whatever the compute flag.
    return JSLiteralExpressionKind.XML;
  }
}
