/*
 * Turns on spellchecking in package.json files only for a property named description. For other
 * text in those files it returns an empty tokenizer. Whether the strategy applies at all depends
 * on finding a containing package.json file.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.json.JsonSpellcheckerStrategy;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.psi.PsiElement;
import com.intellij.spellchecker.tokenizer.SpellcheckingStrategy;
import com.intellij.spellchecker.tokenizer.Tokenizer;

import org.jetbrains.annotations.NotNull;

public class PackageJsonSpellcheckingStrategy extends JsonSpellcheckerStrategy {
  @Override
  @NotNull
  public Tokenizer getTokenizer(@NotNull final PsiElement element) {
    final PsiElement parent = element.getParent();
    if (parent instanceof JsonProperty) {
      final String name = ((JsonProperty)parent).getName();
      // Any direct child of a description property is checked, so both its key and its value are.
      // A name or version value falls through to the empty tokenizer.
      if ("description".equals(name)) {
        return super.getTokenizer(element);
      }
    }
    return SpellcheckingStrategy.EMPTY_TOKENIZER;
  }

  /**
   * Claims only elements for which the npm utility finds a containing package.json file.
   */
  public boolean isMyContext(@NotNull final PsiElement element) {
    return PackageJsonUtil.getContainingPackageJsonFile(element) != null;
  }
}
