// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.html;

import com.intellij.lang.xml.XMLLanguage;

public class HTMLLanguage extends XMLLanguage {
  public static final HTMLLanguage INSTANCE = new HTMLLanguage();

  private HTMLLanguage() {
    super(XMLLanguage.INSTANCE, "HTML", "text/html", "text/htmlh");
  }
}
