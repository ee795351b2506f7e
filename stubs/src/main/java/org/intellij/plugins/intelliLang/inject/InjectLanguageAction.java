// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package org.intellij.plugins.intelliLang.inject;

import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public final class InjectLanguageAction {
  public static final Key<Processor<PsiLanguageInjectionHost>> FIX_KEY = Key.create("inject fix key");

  private InjectLanguageAction() {
  }

  /**
   * Offers the fixer as a way to make the injection permanent; the element keeps it until then.
   */
  public static void addFixer(@NotNull PsiElement element, @NotNull Processor<PsiLanguageInjectionHost> fixer, @NotNull String text) {
    element.putUserData(FIX_KEY, fixer);
  }
}
