// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.ui.breadcrumbs;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;

import java.util.Collections;
import java.util.List;

import javax.swing.Action;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BreadcrumbsProvider {
  Language[] getLanguages();

  boolean acceptElement(@NotNull PsiElement element);

  @NotNull
  String getElementInfo(@NotNull PsiElement element);

  @Nullable
  default String getElementTooltip(@NotNull PsiElement element) {
    return null;
  }

  @Nullable
  default PsiElement getParent(@NotNull PsiElement element) {
    return element.getParent();
  }

  @NotNull
  default List<? extends Action> getContextActions(@NotNull PsiElement element) {
    return Collections.emptyList();
  }
}
