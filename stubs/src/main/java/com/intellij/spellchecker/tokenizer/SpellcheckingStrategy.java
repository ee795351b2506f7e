// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.spellchecker.tokenizer;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Decides how the elements of a language are spell-checked.
 */
public class SpellcheckingStrategy {
  /**
   * Checks nothing.
   */
  public static final Tokenizer EMPTY_TOKENIZER = new Tokenizer() {
  };

  /**
   * The tokenizer of the element; by default nothing is checked.
   */
  @NotNull
  public Tokenizer getTokenizer(PsiElement element) {
    // Always empty here; the platform's default tokenizes comments and plain text.
    return EMPTY_TOKENIZER;
  }

  public boolean isMyContext(@NotNull PsiElement element) {
    return true;
  }
}
