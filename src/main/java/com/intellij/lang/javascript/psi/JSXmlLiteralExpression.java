package com.intellij.lang.javascript.psi;

import com.intellij.psi.xml.XmlTag;

/**
 * An XML literal in the code: E4X in ActionScript or a JSX element.
 */
public interface JSXmlLiteralExpression extends JSLiteralExpression, XmlTag {
}
