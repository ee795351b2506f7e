/*
 * Splits a dotted JSX tag name into segments inside its XML literal, creating a
 * JSXNamespaceReference for each segment so that segments can resolve through one another.
 */
package com.intellij.lang.javascript.frameworks.react.references;

import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSReferenceSet;
import com.intellij.lang.javascript.psi.impl.JSReferenceSetElement;
import com.intellij.openapi.util.TextRange;

import org.jetbrains.annotations.NotNull;

public class JSXNamespaceReferenceSet extends JSReferenceSet {

  public JSXNamespaceReferenceSet(@NotNull JSXXmlLiteralExpressionImpl element,
                                  String nsQualifiedName,
                                  int startOffset) {
    super(element, nsQualifiedName, startOffset, true);
  }

  @Override
  protected JSReferenceSetElement createTextReference(String text, int startInElement) {
    // Each segment's range runs from its start offset for the length of its text; text Bar at
    // offset 4 covers 4 to 7.
    return new JSXNamespaceReference(this, text, new TextRange(startInElement, startInElement + text.length()));
  }
}
