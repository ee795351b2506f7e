// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json;

import com.intellij.lang.Language;

public class JsonLanguage extends Language {
  public static final JsonLanguage INSTANCE = new JsonLanguage();

  private JsonLanguage() {
    super("JSON", "application/json", "application/vnd.api+json", "application/hal+json", "application/ld+json");
  }
}
