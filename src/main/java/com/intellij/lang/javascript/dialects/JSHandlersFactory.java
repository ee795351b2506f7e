/*
 * Supplies per-dialect completion keyword contributors and code style settings classes. It uses
 * the same lookup as JSDialectSpecificHandlersFactory: the factory registered for the element's
 * language, or else a shared default. The defaults return the plain JavaScript contributor and
 * settings class, and a dialect changes them by subclassing and overriding.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.completion.JSCompletionKeywordsContributor;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSHandlersFactory {
  public static final LanguageExtension<JSHandlersFactory> EP_NAME = new LanguageExtension<>("JavaScript.handlersFactory");

  @NotNull
  public static JSHandlersFactory forElement(@Nullable PsiElement element) {
    // A null element means no language, which forLanguage resolves to the default factory.
    final Language language = element != null? DialectDetector.languageOfElement(element) : null;
    return forLanguage(language);
  }

  @NotNull
  public static JSHandlersFactory forLanguage(@Nullable Language language) {
    final JSHandlersFactory dialectSpecific = language != null ? EP_NAME.forLanguage(language) : null;
    // Null and unregistered languages both fall back to DEFAULT_INSTANCE, so callers never receive
    // null.
    return dialectSpecific != null ? dialectSpecific : DEFAULT_INSTANCE;
  }

  private static final JSHandlersFactory DEFAULT_INSTANCE = new JSHandlersFactory();

  @NotNull
  public JSCompletionKeywordsContributor newCompletionKeywordsContributor() {
    // A new contributor is built on every call.
    return new JSCompletionKeywordsContributor();
  }

  @NotNull
  public Class<? extends JSCodeStyleSettings> getCodeStyleSettingsClass() {
    // Returns a class token rather than settings; a dialect can return a JSCodeStyleSettings
    // subclass here.
    return JSCodeStyleSettings.class;
  }
}
