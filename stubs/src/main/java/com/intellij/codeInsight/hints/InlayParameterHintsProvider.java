// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.codeInsight.hints;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Gives the parameter hints of calls of a language.
 */
public interface InlayParameterHintsProvider {
  @NotNull
  List<InlayInfo> getParameterHints(@NotNull PsiElement element);

  @Nullable
  HintInfo getHintInfo(@NotNull PsiElement element);

  @NotNull
  Set<String> getDefaultBlackList();

  @Nullable
  default String getBlacklistExplanationHTML() {
    return null;
  }

  @NotNull
  default List<Option> getSupportedOptions() {
    return Collections.emptyList();
  }
}
