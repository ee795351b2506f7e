/*
 * Picks a configured injection for a JS host. If the host supports JS injections, the project's
 * injections for the JS support id are sorted by priority. The first one that accepts its target
 * element is returned, or null if none does.
 */
package com.intellij.plugins.intelliLang.inject;

import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.util.containers.ContainerUtil;

import java.util.Comparator;
import java.util.List;

import org.intellij.plugins.intelliLang.Configuration;
import org.intellij.plugins.intelliLang.inject.LanguageInjectionSupport;
import org.intellij.plugins.intelliLang.inject.config.BaseInjection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSConfigurationInjector extends JSInjectorBase {
  /**
   * An entry that isn't a JSInjection counts as Normal priority. Entries are ordered by the
   * declaration order of the Priority constants.
   */
  public static final Comparator<BaseInjection> PRIORITY_COMPARATOR = Comparator.comparing(
      injection -> injection instanceof JSInjection
                   ? ((JSInjection)injection).getPriority()
                   : JSInjection.Priority.Normal);

  @Override
  @Nullable
  protected BaseInjection getInjection(@NotNull PsiLanguageInjectionHost expression,
                                       @NotNull PsiElement topElement) {
    final boolean supportsInjections = JSInheritedLanguagesHelper.supportsJavaScriptInjections(expression);
    if (!supportsInjections) return null;
    final LanguageInjectionSupport support = JSLanguageInjectionSupport.getInstance();

    final Configuration configuration = Configuration.getProjectInstance(expression.getProject());
    final List<BaseInjection> injections = ContainerUtil.sorted(configuration.getInjections(support.getId()), PRIORITY_COMPARATOR);
    for (BaseInjection injection : injections) {
      // injections that don't support concatenation are matched against the host itself
      PsiElement bestTarget = injection instanceof JSInjection && !((JSInjection)injection).supportsConcatenation() 
                              ? expression : topElement;
      // The first accepting injection in priority order wins, and the ones after it are never
      // considered.
      if (injection.acceptsPsiElement(bestTarget)) {
        return injection;
      }
    }

    return null;
  }
}
