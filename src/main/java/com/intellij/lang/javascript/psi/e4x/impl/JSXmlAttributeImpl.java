/*
 * XML attribute inside script code, with its language taken from the detected JavaScript dialect.
 * New attributes are made by parsing a small one-tag XML literal with the context element's
 * language and taking the named attribute from the result. Values wrapped in braces are kept as
 * written, and all other values are quoted first.
 */
package com.intellij.lang.javascript.psi.e4x.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.XmlElementFactoryImpl;
import com.intellij.psi.impl.source.xml.XmlAttributeImpl;
import com.intellij.psi.xml.XmlAttribute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSXmlAttributeImpl extends XmlAttributeImpl {
  @NotNull
  public Language getLanguage() {
    return DialectDetector.calculateJSLanguage(this);
  }

  @NotNull
  protected XmlAttribute createAttribute(@NotNull String text, String name) {
    // The parameters are reordered here: the static factory takes the name before the value text.
    return createAttribute(this, name, text);
  }

  public static boolean isExpressionValue(@Nullable final String value) {
    // Example: "{x}" and "{}" are true; "x", "{x" and null are false.
    return value != null && value.startsWith("{") && value.endsWith("}");
  }

  public static JSXmlAttributeImpl createAttribute(final PsiElement context, final String name, String value) {
    // A braced value stays bare so it parses as an embedded expression, not as a string.
    if (!isExpressionValue(value)) value = XmlElementFactoryImpl.quoteValue(value);

    // Example: name id and value "{v}" give the text <a id={v}/>.
    String text = "<a " + name + "=" + value + "/>";

    // Parsing uses the context's language so the snippet is read by the same dialect as the
    // surrounding code.
    final PsiFile psiFile = PsiFileFactory.getInstance(context.getProject()).createFileFromText("foo.js", context.getLanguage(), text, false, false);
    final PsiElement first = psiFile.getFirstChild();
    // The asserts require the snippet to parse as a single expression statement holding an XML
    // literal.
    assert first instanceof JSExpressionStatement: "Failed to parse as tag "+text;

    final JSExpression expression = ((JSExpressionStatement)first).getExpression();
    assert expression instanceof JSXmlLiteralExpressionImpl: "Failed to parse as tag "+text;

    return (JSXmlAttributeImpl)((JSXmlLiteralExpressionImpl)expression).getAttribute(name);
  }
}
