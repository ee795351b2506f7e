// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.util.Key;

/**
 * Whether inserting an item may ask the user for more (e.g. start a template).
 */
public enum LookupElementInteractivity {
  ALWAYS,
  NEVER;

  public static final Key<LookupElementInteractivity> KEY = Key.create("LookupElementInteractivity");
}
