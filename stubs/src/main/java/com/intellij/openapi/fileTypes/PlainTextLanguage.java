// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;

/**
 * The language of plain text.
 */
public final class PlainTextLanguage extends Language {
  public static final PlainTextLanguage INSTANCE = new PlainTextLanguage();

  private PlainTextLanguage() {
    super("TEXT", "text/plain");
  }

  @Override
  public String getDisplayName() {
    return "Plain text";
  }
}
