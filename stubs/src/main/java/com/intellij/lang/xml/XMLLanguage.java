// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.lang.xml;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XMLLanguage extends Language {
  public static final XMLLanguage INSTANCE = new XMLLanguage();

  private XMLLanguage() {
    super("XML", "application/xml", "text/xml");
  }

  protected XMLLanguage(@Nullable Language baseLanguage, @NotNull String name, @NotNull String... mime) {
    super(baseLanguage, name, mime);
  }
}
