// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight;

/**
 * The code insight options.
 */
public class CodeInsightSettings {
  private static final CodeInsightSettings ourInstance = new CodeInsightSettings();

  public boolean AUTOINSERT_PAIR_BRACKET = true;

  public static CodeInsightSettings getInstance() {
    return ourInstance;
  }
}
