// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.json;

import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;

/**
 * This stub is empty, unlike the IDE's, which spell-checks JSON strings.
 */
public class JsonSpellcheckerStrategy extends SpellcheckingStrategy {
}
