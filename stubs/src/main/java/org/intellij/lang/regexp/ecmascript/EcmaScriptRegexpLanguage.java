// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.lang.regexp.ecmascript;

import com.intellij.lang.Language;

public final class EcmaScriptRegexpLanguage extends Language {
  public static final EcmaScriptRegexpLanguage INSTANCE = new EcmaScriptRegexpLanguage();
  public static final String ID = "JSRegexp";

  private EcmaScriptRegexpLanguage() {
    super(ID);
  }
}
