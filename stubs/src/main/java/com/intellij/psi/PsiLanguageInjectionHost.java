// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * An element whose text may hold code of another language, such as a string literal.
 */
public interface PsiLanguageInjectionHost extends PsiElement {
  boolean isValidHost();

  PsiLanguageInjectionHost updateText(@NotNull String text);

  @NotNull
  LiteralTextEscaper<? extends PsiLanguageInjectionHost> createLiteralTextEscaper();

  /**
   * Receives each file injected into a host, with the host ranges that make it up.
   */
  interface InjectedPsiVisitor {
    void visit(@NotNull PsiFile injectedPsi, @NotNull List<Shred> places);
  }

  /**
   * One piece of injected text: a range of a host with the prefix and suffix added around it.
   */
  interface Shred {
    @Nullable
    PsiLanguageInjectionHost getHost();

    @NotNull
    TextRange getRangeInsideHost();

    @NotNull
    String getPrefix();

    @NotNull
    String getSuffix();
  }
}
