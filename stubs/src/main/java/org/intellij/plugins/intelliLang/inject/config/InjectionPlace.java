// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.plugins.intelliLang.inject.config;

import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Where an injection applies: a pattern over elements, which can be switched off.
 */
public class InjectionPlace {
  private final ElementPattern<PsiElement> myElementPattern;
  private final boolean myEnabled;

  public InjectionPlace(@NotNull ElementPattern<PsiElement> elementPattern, boolean enabled) {
    myElementPattern = elementPattern;
    myEnabled = enabled;
  }

  @NotNull
  public ElementPattern<PsiElement> getElementPattern() {
    return myElementPattern;
  }

  public boolean isEnabled() {
    return myEnabled;
  }
}
