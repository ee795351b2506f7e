/*
 * Marks and detects injected-language fragments that may be reformatted. setReformattableInjection
 * tags both a host element and its injected file of the given language with the same user-data
 * key. hostContainsFormattableInjection later requires a physical string template with no
 * arguments that carries this tag, and then inspects the files injected into it.
 */
package com.intellij.lang.javascript.injections;

import com.intellij.lang.Language;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;

import org.jetbrains.annotations.NotNull;

public class JSFormattableInjectionUtil {

  private JSFormattableInjectionUtil() {}

  private final static Key<Boolean> FORMATTABLE_INJECTION_KEY = Key.create("js.injection.formattable");

  public static void setReformattableInjection(PsiElement context, Language language) {
    context.putUserData(FORMATTABLE_INJECTION_KEY, true);
    InjectedLanguageUtil.putInjectedFileUserData(context, language, FORMATTABLE_INJECTION_KEY, Boolean.TRUE);
  }

  public static boolean isReformattableInjectedPsi(PsiFile psi) {
    // Compared by reference against Boolean.TRUE, which matches the autoboxed true and the
    // Boolean.TRUE stored by the setter.
    return psi.getUserData(FORMATTABLE_INJECTION_KEY) == Boolean.TRUE;
  }

  public static boolean isFormattableHost(@NotNull PsiElement host) {
    // A template that has any arguments is never treated as a formattable host.
    return host.isPhysical() && host instanceof JSStringTemplateExpression &&
           ((JSStringTemplateExpression)host).getArguments().length == 0;
  }

  public static boolean hostContainsFormattableInjection(@NotNull PsiElement host) {
    if (!isFormattableHost(host)) return false;
    if (host.getUserData(FORMATTABLE_INJECTION_KEY) != Boolean.TRUE) return false;

    // Each enumerated injection overwrites the result, so the outcome depends only on the last
    // one: it must be tagged and occupy exactly one place in the host. With no injections the
    // result stays null, and the method returns false.
    final Ref<Boolean> result = Ref.create();
    result.set(null);
    InjectedLanguageManager.getInstance(host.getProject()).enumerate(host, (injectedPsi, places) -> {
      result.set(isReformattableInjectedPsi(injectedPsi) && places.size() == 1);
    });
    return Boolean.TRUE == result.get();
  }
}
