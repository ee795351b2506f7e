package com.intellij.plugins.intelliLang.inject;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.javascript.injections.JSFormattableInjectionUtil;
import com.intellij.lang.javascript.injections.JSInjectionUtil;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;

import java.util.Collections;
import java.util.List;

import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Injects languages into JavaScript string literals: the subclass finds the injection for a
 * literal, and the literal (or, for an injection that spans concatenations, every string of the
 * concatenation the literal belongs to) gets the injected language.
 */
public abstract class JSInjectorBase implements MultiHostInjector {
  @NotNull
  @Override
  public List<? extends Class<? extends PsiElement>> elementsToInjectIn() {
    return Collections.singletonList(JSLiteralExpression.class);
  }

  @Override
  public void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement context) {
    // A literal that is not an injection host can take no injection.
    if (!(context instanceof PsiLanguageInjectionHost) || !(context instanceof JSLiteralExpression)) return;
    final PsiLanguageInjectionHost host = (PsiLanguageInjectionHost)context;
    if (!host.isValidHost()) return;
    final PsiElement topElement = JSInjectionUtil.getTopElement(host);

    final BaseInjection injection = getInjection(host, topElement);
    if (injection == null) return;
    final Language language = Language.findLanguageByID(injection.getInjectedLanguageId());
    // An injected language id with no registered language injects nothing.
    if (language == null) return;

    final String prefix = injection.getPrefix();
    final String suffix = injection.getSuffix();
    // Only a JSInjection can span a concatenation; any other injection covers the single literal.
    final boolean concatenation = injection instanceof JSInjection && ((JSInjection)injection).supportsConcatenation();
    final List<JSInjectionUtil.PlaceInfo> places = concatenation
      ? JSInjectionUtil.concatenationAwareInject(registrar, language, JSInjectionUtil.getConcatenationParts(topElement), host, prefix, suffix)
      : JSInjectionUtil.injectInQuotedLiteral(registrar, language, (JSLiteralExpression)host, prefix, suffix);

    // The host is marked reformattable only when something was actually injected, the injection
    // allows it and the host supports it.
    if (!places.isEmpty() && injection instanceof JSInjection && ((JSInjection)injection).isCanReformat() &&
        JSFormattableInjectionUtil.isFormattableHost(host)) {
      JSFormattableInjectionUtil.setReformattableInjection(host, language);
    }
  }

  /**
   * The injection for the literal, or null; topElement is the whole expression the literal is a
   * part of (the concatenation, or the literal itself).
   */
  @Nullable
  protected abstract BaseInjection getInjection(@NotNull PsiLanguageInjectionHost expression, @NotNull PsiElement topElement);
}
