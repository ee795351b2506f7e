// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.xhtml;

import com.intellij.lang.xml.XMLLanguage;

public class XHTMLLanguage extends XMLLanguage {
  public static final XHTMLLanguage INSTANCE = new XHTMLLanguage();

  private XHTMLLanguage() {
    super(XMLLanguage.INSTANCE, "XHTML", "text/xhtml", "application/xhtml+xml");
  }
}
