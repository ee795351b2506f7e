package com.intellij.lang.javascript.highlighting;

import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.tokenizer.Tokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets a JavaScript support part choose how an element's text is spellchecked.
 */
public interface JSSpellcheckerProvider {
  /**
   * The tokenizer for the element, or null to leave the element to the other providers.
   */
  @Nullable
  Tokenizer getTokenizer(@NotNull PsiElement element);
}
