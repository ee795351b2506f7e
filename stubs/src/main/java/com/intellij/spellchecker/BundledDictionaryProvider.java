// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.spellchecker;

/**
 * Gives the resource paths of the spelling dictionaries a plug-in brings.
 */
public interface BundledDictionaryProvider {
  String[] getBundledDictionaries();
}
