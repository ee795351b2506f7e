/*
 * XML text node inside a JavaScript XML literal that reports the JavaScript dialect worked out
 * from its context as its language.
 */
package com.intellij.lang.javascript.psi.e4x.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.psi.impl.source.xml.XmlTextImpl;

import org.jetbrains.annotations.NotNull;

public class JSXmlTextImpl extends XmlTextImpl {
  @NotNull
  @Override
  public Language getLanguage() {
    final Language language = DialectDetector.calculateJSLanguage(this);

    return language;
  }
}
