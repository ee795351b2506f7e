// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.patterns;

public class StringPattern extends ObjectPattern<String, StringPattern> {
  protected StringPattern() {
    super(String.class);
  }
}
