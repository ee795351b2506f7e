/*
 * Turns off spellchecking in Bower config files: this strategy claims elements inside one, then
 * supplies a tokenizer that yields no words.
 */
package com.intellij.lang.javascript.bower;

import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.Tokenizer;

import org.jetbrains.annotations.NotNull;

public class BowerConfigFileSpellcheckingStrategy extends SpellcheckingStrategy {
  @NotNull
  @Override
  public Tokenizer getTokenizer(PsiElement element) {
    return EMPTY_TOKENIZER;
  }

  @Override
  public boolean isMyContext(@NotNull final PsiElement element) {
    // A null result means the element is outside such a file, so this strategy does not apply.
    return BowerPackageUtil.getContainingBowerJsonFile(element) != null;
  }
}
