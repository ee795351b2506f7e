package com.intellij.lang.javascript.psi.ecmal4;

/**
 * A class written in XML, like an MXML component.
 */
public interface XmlBackedJSClass extends JSClass {
}
