/*
 * Builds the quote character and type-annotation separator from the JavaScript code style settings
 * of the element's context. A null element falls back to the DEFAULT provider.
 */
package com.intellij.lang.javascript.settings;

import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCodeStyleSymbolPresentationProvider implements JSSymbolPresentationProvider {
  @Override
  @NotNull
  public String getQuote(@Nullable PsiElement place) {
    if (place == null) return DEFAULT.getQuote(null);

    return JSCodeStyleSettings.getQuote(place);
  }

  @Override
  @NotNull
  public String getTypeSeparator(@Nullable PsiElement place) {
    if (place == null) return DEFAULT.getTypeSeparator(null);

    JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(place);

    // Two spacing flags select one of four forms: before true and after false gives " :", both
    // false gives ":".
    String typeSeparator = settings.SPACE_BEFORE_TYPE_COLON ?
                           (settings.SPACE_AFTER_TYPE_COLON ? " : " : " :") :
                           (settings.SPACE_AFTER_TYPE_COLON ? ": " : ":");
    return typeSeparator;
  }
}
