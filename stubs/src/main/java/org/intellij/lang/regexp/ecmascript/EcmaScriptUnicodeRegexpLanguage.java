// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.lang.regexp.ecmascript;

import com.intellij.lang.Language;

public final class EcmaScriptUnicodeRegexpLanguage extends Language {
  public static final EcmaScriptUnicodeRegexpLanguage INSTANCE = new EcmaScriptUnicodeRegexpLanguage();
  public static final String ID = "JSUnicodeRegexp";

  private EcmaScriptUnicodeRegexpLanguage() {
    super(ID);
  }
}
