/*
 * Creates composite AST nodes for JavaScript, supplying dedicated implementation classes for four
 * embedded XML element types: literal expression, text, attribute and attribute value. Types are
 * matched by identity against the JSElementTypes constants, and any other type falls through to
 * the default ASTFactory behaviour.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTFactory;
import com.intellij.lang.javascript.psi.e4x.impl.ES4XXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlAttributeImpl;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlAttributeValueImpl;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlTextImpl;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavascriptASTFactory extends ASTFactory {
  @Override
  @Nullable
  public CompositeElement createComposite(@NotNull IElementType type) {
    if (JSElementTypes.XML_LITERAL_EXPRESSION == type) return new ES4XXmlLiteralExpressionImpl();
    if (type == JSElementTypes.XML_TEXT) return new JSXmlTextImpl();
    if (type == JSElementTypes.XML_ATTRIBUTE) return new JSXmlAttributeImpl();
    if (type == JSElementTypes.XML_ATTRIBUTE_VALUE) return new JSXmlAttributeValueImpl();
    // Defers to the base factory, whose result may be null as the annotation allows.
    return super.createComposite(type);
  }
}
