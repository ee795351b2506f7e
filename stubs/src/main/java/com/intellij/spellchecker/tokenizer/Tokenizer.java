// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;

/**
 * Splits the text of an element into the words that are spell-checked.
 */
public abstract class Tokenizer<T extends PsiElement> {
}
