/*
 * Abstract per-language source of the editor text attribute keys used for JavaScript semantic
 * highlighting. It covers classes, instance methods and fields, local and global variables, and
 * parameters. Implementations are registered and looked up by language through the INSTANCE
 * extension point.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSTextAttributeKeysProvider {
  /**
   * Extension point under this name; each language can register its own provider.
   */
  public static final LanguageExtension<JSTextAttributeKeysProvider> INSTANCE = new LanguageExtension<>("JavaScript.textAttributesKeyProvider");

  public abstract TextAttributesKey getTextAttributesKeyForClass();

  public abstract TextAttributesKey getTextAttributesKeyForInstanceMethod();

  public abstract TextAttributesKey getTextAttributesKeyForInstanceField();

  public abstract TextAttributesKey getAttributesKeyForLocalVariable();

  public abstract TextAttributesKey getAttributesKeyForGlobalVariable();

  public abstract TextAttributesKey getAttributesKeyForParameter();

  /**
   * Returns null by default, meaning no key info for the resolved element; subclasses override
   * this to map it to a key.
   */
  @Nullable
  public JSSemanticHighlightingUtil.TextAttributeKeyInfo getTextAttributeKeyInfoForResolveResult(@NotNull PsiElement resolve, JSHighlighter jsHighlighter) {
    return null;
  }
}
